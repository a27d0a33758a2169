/*
 * Decides the 1:1 comparison result on each call to startVerify. A score above the builder
 * threshold is reported as a match, but only once liveness has set motionMode. A score that stays
 * at or below the threshold past the compare duration is reported as a failure. The finished flag
 * makes either result fire at most once.
 */
package com.ai.face.faceVerify.verify;

/**
 * 人脸1：1验证
 */
public final class CompareVerifyProcess extends FaceVerifyProcess {
    public CompareVerifyProcess(FaceProcessBuilder builder) {
        super(builder);
    }

    // 对比是否成功，成功还需要活体通过
    @Override
    public final void startVerify() {
        // The first call starts the clock that the compare duration is measured from.
        if (timeoutStartMs == 0)
            timeoutStartMs = System.currentTimeMillis();

        if (callBack != null) {
            if (progress > builder.getThreshold()) {// 通过阈值
                if (!finished && motionMode) {
                    finished = true;
                    callBack.onVerifyMatched(true, progress, matchThreshold, previewBitmap);
                }
            } else if (System.currentTimeMillis() - timeoutStartMs > builder.getCompareDurationTime()) { //without a successful verification , it's a failed verification.
                if (!finished) {
                    finished = true;
                    callBack.onVerifyMatched(false, progress, matchThreshold, previewBitmap);
                }
            } else {
                //retry to verify if it's not timeout
                if (System.currentTimeMillis() - timeoutStartMs > 100) {
                    // Within the compare window, every call after the first 100 ms sends tip -4.
                    callBack.onProcessTips(-4);
                }
            }
        }
    }
}
