/*
 * Receives the results of the extra colour-frame detection that LivenessFrameCallback runs in IR
 * modes. It sends tip -31 when no face is found more than 200 ms after the process elapsedMs.
 */
package com.ai.face.faceVerify.verify;

import face.detection.FaceCallback;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.mlkit.vision.face.Face;

public final class NoFaceCallback implements FaceCallback {
   public final LivenessFrameCallback owner ;

   public NoFaceCallback(LivenessFrameCallback owner) {
       this.owner = owner;
   }

   @Override public final void onFaceFound(Face detectedFace, Bitmap alignedFaceBitmap) {
       if (detectedFace == null) {
           if (System.currentTimeMillis() - owner.verifySession.elapsedMs > 200)
               owner.verifySession.callBack.onProcessTips(-31);
       }
   }

   @Override public final void onFaceCropped(Face detectedFace, Bitmap alignedFaceBitmap) {
       if (detectedFace == null) {
           if (System.currentTimeMillis() - owner.verifySession.elapsedMs > 200) {
               owner.verifySession.callBack.onProcessTips(-31);
               try {
                   // Only in the cropped-face path, this blocks the calling thread for one second
                   // after the tip.
                   Thread.sleep(1000L);
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
       }
   }

   @Override public final void onError(String errorMsg) {
       Log.e("FaceAIDetector", errorMsg);
   }
}
