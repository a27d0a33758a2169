package com.arthenica.mobileffmpeg;

/**
 * Stand-in for mobile-ffmpeg's ExecuteCallback (FFmpeg is not served): told the execution id and the
 * return code (0 = success) when an asynchronous run ends.
 */
public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
