package org.tensorflow.lite;

import java.nio.ByteBuffer;

/**
 * Stand-in for TensorFlow Lite's Interpreter, which is served with Android natives only and does
 * not run on the JVM here: no model can be loaded or run.
 */
public final class Interpreter implements AutoCloseable {

    public static class Options {
        public Options setNumThreads(int threads) {
            return this;
        }
    }

    public Interpreter(ByteBuffer model) {
        throw new IllegalArgumentException("TensorFlow Lite has no runtime here");
    }

    public void run(Object input, Object output) {
        throw new IllegalStateException("TensorFlow Lite has no runtime here");
    }

    @Override
    public void close() {}
}
