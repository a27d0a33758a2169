/*
 * Ticks every 100 ms whatever intervalMillis is, because intervalMillis only scales the reported
 * value. onTick sends millisUntilFinished divided by intervalMillis; for example, 3000 / 10000
 * gives 0.3.
 */
package com.ai.face.faceVerify.verify;

import android.os.CountDownTimer;

// Counts down the motion liveness time and reports the timeout
public final class VerifyCountDownTimer extends CountDownTimer {
        public final FaceVerifyProcess verifySession;
        public final long intervalMillis;
        public VerifyCountDownTimer(FaceVerifyProcess process, long totalMillis, long intervalMillis) {
            super(totalMillis, 100L);
            this.verifySession = process;
            this.intervalMillis = intervalMillis;
        }
        /**
         * Sets verifying and reports 1; tip -2 goes out only if the process has not finished.
         */
        @Override public final void onFinish() {
                verifySession.verifying = true;
                if (verifySession.callBack != null) {
                    verifySession.callBack.onTimeCountDown(1.f);
                    if (!verifySession.finished) {
                        verifySession.callBack.onProcessTips(-2);
                    }
                }
        }

        @Override public final void onTick(long millisUntilFinished) {
                verifySession.callBack.onTimeCountDown((float) millisUntilFinished / intervalMillis);
        }
}
