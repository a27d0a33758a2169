/*
 * Handles each detection result for a FaceVerifyProcess by writing its shared state directly.
 * onFaceFound counts missed faces. For silent or IR liveness it submits a SilentLivenessTask to
 * the process executor; for other types it marks liveness passed at once. onFaceCropped keeps the
 * best similarity score, sends distance tips, runs the IR second detection and advances motion
 * steps. It then reports liveness or calls startVerify. verifyInProgress is cleared on every exit
 * of onFaceCropped and on error.
 */
package com.ai.face.faceVerify.verify;

import face.detection.FaceCallback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.Log;

import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.google.mlkit.vision.face.Face;

import motion.LivenessActionChecker;

/**
 * 人脸帧回调：距离提示、静默/IR活体、动作活体及人脸比对
 */
public final class LivenessFrameCallback implements FaceCallback {
    public final FaceVerifyProcess verifySession;

    public final Bitmap irBitmap;

    /**
     * Used for the distance check, the IR second detection, the silent task and as the preview
     * bitmap.
     */
    public final Bitmap colorBitmap ;

    public LivenessFrameCallback(FaceVerifyProcess process, Bitmap colorBitmap, Bitmap IRBitmap) {
        this.verifySession = process;
        this.colorBitmap = colorBitmap;
        this.irBitmap = IRBitmap;
    }

   @Override public final void onFaceFound(Face detectedFace, Bitmap alignedFaceBitmap) {
       // A missing face counts as an attempt at once when stopVerifyNoFaceRealTime is set;
       // otherwise it counts only after elapsedMs has been set by the first cropped face.
       if (detectedFace == null) {
           if (verifySession.builder.isStopVerifyNoFaceRealTime()) {
               verifySession.attemptCount++;
           } else {
               if (verifySession.elapsedMs > 0) verifySession.attemptCount++;
           }

           if (verifySession.callBack != null) {
               // The first miss gives tip -3 and clears verifyInProgress. From the second miss on,
               // tip -7 is sent, verifyInProgress is set and the motion countdown is cancelled.
               if (verifySession.attemptCount > 1) {
                   verifySession.verifyInProgress = true;
                   verifySession.callBack.onProcessTips(-7);
                   if (verifySession.motionTimer != null) {
                       verifySession.motionTimer.cancel();
                       verifySession.motionTimer = null;
                   }
               } else {
                   verifySession.verifyInProgress = false;
                   verifySession.callBack.onProcessTips(-3);
               }
           }
           return;
       }

       // 仅静默/IR相关方案执行静默检测，否则直接进入动作活体
       if ((verifySession.livenessType.equals(FaceLivenessType.SILENT) ||
               verifySession.livenessType.equals(FaceLivenessType.IR) ||
               verifySession.livenessType.equals(FaceLivenessType.IR_MOTION) ||
               verifySession.livenessType.equals(FaceLivenessType.SILENT_MOTION)
       ) && alignedFaceBitmap != null) {
           // The task gets the colour frame size and the raw bounding box; alignedFaceBitmap only
           // has to be non-null here.
           int w = colorBitmap.getWidth();
           int h = colorBitmap.getHeight();
           Rect faceRect = detectedFace.getBoundingBox();
           verifySession.executor.execute(new SilentLivenessTask(verifySession, faceRect, colorBitmap, w, h));
       } else {
           // Other liveness types skip silent scoring: motionMode is set and matchThreshold is
           // fixed at 1, which startVerify and onLivenessDetected then see.
           verifySession.motionMode = true;
           verifySession.matchThreshold = 1.f;
       }
   }

   @Override public final void onFaceCropped(Face detectedFace, Bitmap alignedFaceBitmap) {
       if (detectedFace == null || alignedFaceBitmap == null) {
           verifySession.verifyInProgress = false;
           return;
       }

       if (!verifySession.builder.isLivenessOnly()) { // 仅活体检测模式，不进行识别
           // compare current with template and keep the max score
           float score = verifySession.faceEngine.evaluateSimilarityByArray(verifySession.faceFeature, verifySession.faceEngine.croppedBitmap2Embedding(alignedFaceBitmap));
           // progress only rises: scores of 0.62, 0.81 and 0.74 over three frames leave 0.81,
           // which startVerify compares with the threshold.
           if (score > verifySession.progress) verifySession.progress = score;
       }

       // The first cropped face starts the clock that no-face counting, NoFaceCallback and the
       // SilentLivenessTask timeout measure from.
       if (verifySession.elapsedMs == 0) verifySession.elapsedMs = System.currentTimeMillis();
       // 最大最小距离控制
       int faceWidth = detectedFace.getBoundingBox().width();
       int imgSize = Math.min(colorBitmap.getWidth(), colorBitmap.getHeight());
       // A face narrower than 177 px gives -9, one wider than four fifths of the shorter side
       // gives -8, and any other gives -10. All three share lastFrameMs, so at most one tip goes
       // out per 500 ms. A 720x1280 frame has an upper limit of 576 px.
       if (faceWidth < 177) {
           if (System.currentTimeMillis() - verifySession.lastFrameMs > 500) {
               verifySession.callBack.onProcessTips(-9);
               verifySession.lastFrameMs = System.currentTimeMillis();
           }
       } else if (faceWidth > imgSize * 4 / 5) {
           if (System.currentTimeMillis() - verifySession.lastFrameMs > 500) {
               verifySession.callBack.onProcessTips(-8);
               verifySession.lastFrameMs = System.currentTimeMillis();
           }
       } else {
           if (System.currentTimeMillis() - verifySession.lastFrameMs > 500) {
               verifySession.callBack.onProcessTips(-10);
               verifySession.lastFrameMs = System.currentTimeMillis();
           }
       }

       if (verifySession.livenessType.equals(FaceLivenessType.IR) || verifySession.livenessType.equals(FaceLivenessType.IR_MOTION)) {
           if (irBitmap == null) verifySession.callBack.onProcessTips(-30);
           else {
               // Runs a second detection on colorBitmap, whose no-face result is handled by
               // NoFaceCallback.
               verifySession.faceMatcher.detectFaces(false,colorBitmap, new NoFaceCallback(this));
           }
       }

       verifySession.previewBitmap = colorBitmap;
       if (verifySession.livenessType.equals(FaceLivenessType.SILENT_MOTION) ||
               verifySession.livenessType.equals(FaceLivenessType.IR_MOTION) ||
               verifySession.livenessType.equals(FaceLivenessType.MOTION)
       ) {// 动作活体检测
           // stepIndex past the last index means every configured action has passed; with
           // livenessStepSize 2, that is once stepIndex reaches 2.
           if (verifySession.stepIndex > verifySession.livenessStepSize - 1) {
               if (verifySession.motionTimer != null) {
                   verifySession.motionTimer.cancel();
                   verifySession.motionTimer = null;
               }
               // This unbraced if governs the whole if/else below, so both the liveness-only
               // report and startVerify wait 1200 ms after livenessSuccessMs.
               if (System.currentTimeMillis() > verifySession.livenessSuccessMs + 1200)// 活体成功1.2秒后再出结果
                   if (verifySession.builder.isLivenessOnly()) {
                       if (verifySession.motionMode) {
                           verifySession.finished = true;
                           verifySession.callBack.onLivenessDetected(verifySession.matchThreshold, verifySession.previewBitmap);
                       }
                   } else {
                        verifySession.startVerify();
                   }
           } else if (verifySession.stepIndex <= verifySession.livenessStepSize - 1) {
               if (!verifySession.actionChecking) {
                   verifySession.actionChecking = true;
                   int livenessType = verifySession.motionTypeIndexes[verifySession.stepIndex];

                   boolean isVerifyPassed = false;
                   // The first check runs at once. After a passed action, the next check waits
                   // until 500 ms past lastTimeMs, and frames in between leave isVerifyPassed
                   // false.
                   if (verifySession.lastTimeMs == 0)
                       isVerifyPassed = LivenessActionChecker.check(livenessType, detectedFace, verifySession.pendingFrames,verifySession.builder.getLivenessDetectionMode());
                   else if (System.currentTimeMillis() > verifySession.lastTimeMs + 500)
                       isVerifyPassed = LivenessActionChecker.check(livenessType, detectedFace, verifySession.pendingFrames,verifySession.builder.getLivenessDetectionMode());

                   // motionPassed makes the action type tip go out once per step; it is cleared
                   // when that step passes.
                   if (!verifySession.motionPassed) {
                       if (verifySession.callBack != null) {
                           // 必须带上检测动作类型
                           verifySession.callBack.onProcessTips(livenessType);
                           verifySession.motionPassed = true;
                       }
                   }

                   if (isVerifyPassed) {
                       verifySession.lastTimeMs = System.currentTimeMillis();
                       verifySession.pendingFrames.clear();
                       verifySession.stepIndex++;
                       verifySession.motionPassed = false;
                       if (verifySession.stepIndex > verifySession.livenessStepSize - 1) {
                           if (verifySession.callBack != null) {
                               Vibrator vibrator = (Vibrator) verifySession.context.getSystemService(Context.VIBRATOR_SERVICE);
                               long[] pattern = {100, 200, 100, 200};  // 停止 开启 停止 开启
                               vibrator.vibrate(pattern, -1);
                               verifySession.callBack.onProcessTips(20);
                               verifySession.livenessSuccessMs = System.currentTimeMillis();// 活体成功，标记成功时间
                           }
                       }
                   }
                   verifySession.actionChecking = false;
               }
           }
       } else {// 静默活体+比对
           if (verifySession.builder.isLivenessOnly()) {
               // In silent liveness-only mode, the 1200 ms wait counts from the first cropped
               // frame, and the report still needs motionMode set by SilentLivenessTask.
               if (verifySession.livenessSuccessMs == 0) verifySession.livenessSuccessMs = System.currentTimeMillis();

               if (verifySession.motionMode && System.currentTimeMillis() > verifySession.livenessSuccessMs + 1200) {
                   {
                       verifySession.finished = true;
                       verifySession.callBack.onLivenessDetected(verifySession.matchThreshold, verifySession.previewBitmap);
                   }
               }
           } else {
               verifySession.startVerify();
           }
       }
       verifySession.verifyInProgress = false;// 准备下一帧
   }

   @Override public final void onError(String errorMsg) {
       verifySession.verifyInProgress = false;
       Log.e("FaceAIDetector", errorMsg);
   }
  }
