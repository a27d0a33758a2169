package com.silent.engine;

import android.content.res.AssetManager;

/**
 * Stand-in for the native silent-liveness engine (com.silent.engine, not served, Android natives
 * only). Its liveness models are not in the app, so init() fails and no score is ever given.
 */
public final class AntiSpoofingEngine {
    public AntiSpoofingEngine(AssetManager assets) {}

    /** The native models are missing: the engine does not start. */
    public boolean init() {
        return false;
    }

    public float detectLive(byte[] nv21, int width, int height, int orientation, FaceBox box) {
        throw new IllegalStateException("silent liveness engine not initialised");
    }

    public void destroy() {}
}
