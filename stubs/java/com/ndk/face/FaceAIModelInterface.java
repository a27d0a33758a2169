package com.ndk.face;

/**
 * Stand-in for the face SDK's native engine (libFaceAI: com.ndk.face), which no registry serves.
 * The licence check always refuses. The engine's encoder, which hides the SDK's model key and its
 * checks' strings, is not rebuilt: both calls encode and decode nothing and hand back no key.
 */
public final class FaceAIModelInterface {
    private FaceAIModelInterface() {}

    /** Always refuses the licence. */
    public static boolean checkLicense(String license) {
        return false;
    }

    /** No encoding without the native engine: the result is empty. */
    public static String loadAIModel(String value) {
        return "";
    }

    /** No decoding without the native engine: the result is empty, so no key comes out. */
    public static String releaseAIModel(String value) {
        return "";
    }
}
