/*
 * Scores one frame with the anti-spoofing engine on the process executor and folds the result into
 * shared process state. It runs only when the engine is ready, no other task is scoring and
 * motionMode is still false. silentCheckDone serves as that in-progress flag and is reset in
 * finally, even when scoring throws.
 */
package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ai.face.base.utils.DataConvertUtils;
import com.silent.engine.FaceBox;

/***
 *  静默活体检测任务，在线程池中执行，保留最高分
 */
public final class SilentLivenessTask implements Runnable {
    public final Bitmap frameBitmap;
    public final FaceVerifyProcess verifySession;
    public final Rect faceRect;
    public final int frameWidth;
    public final int frameHeight;
    public SilentLivenessTask(FaceVerifyProcess verifyProcess,Rect faceRect, Bitmap frameBitmap, int width, int height) {
        this.verifySession = verifyProcess;
        this.faceRect =faceRect;
        this.frameBitmap = frameBitmap;
        frameWidth = width;
        frameHeight = height;
    }
    @Override
    public final void run() {
            if (verifySession.engineReady &&
                    !verifySession.silentCheckDone &&
                    !verifySession.motionMode
            ) {
                verifySession.silentCheckDone = true;
                try {
                    FaceBox faceBox = new FaceBox(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom, 0);
                    // The frame is converted to NV21 at the given width and height and scored with
                    // rotation 0, using a face box built from the detection rectangle.
                    float lrfLPScore = verifySession.antiSpoofingEngine.detectLive(DataConvertUtils.bitmapToNv21(frameBitmap,frameWidth,frameHeight), frameWidth, frameHeight, 0, faceBox);
                    if (lrfLPScore > verifySession.matchThreshold)
                        verifySession.matchThreshold = lrfLPScore;// 取静默活体中的最高值
                    if (verifySession.matchThreshold > verifySession.builder.getSilentLivenessThreshold()) {
                        verifySession.motionMode = true;
                        // Rounds to two decimals: 0.8765 becomes 87.65, rounds to 88, then becomes
                        // 0.88.
                        verifySession.matchThreshold = (float) Math.round(verifySession.matchThreshold * 100) / 100;
                    } else if (System.currentTimeMillis() - verifySession.elapsedMs > FaceVerifyProcess.motionDelayMs) {// 静默活体超时未通过，直接进入下一步
                        // Reached when the best score is at or below the silent threshold but more
                        // than motionDelayMs has passed since elapsedMs. motionMode is still set,
                        // so startVerify can report a match.
                        verifySession.motionMode = true;
                        verifySession.matchThreshold = (float) Math.round(verifySession.matchThreshold * 100) / 100;
                    }
                }catch (Exception ignored){
                }finally {
                    verifySession.silentCheckDone =false;
                }
            }
    }
}
