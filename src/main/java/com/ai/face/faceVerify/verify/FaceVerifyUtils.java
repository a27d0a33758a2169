/*
 * Configures and drives a CompareVerifyProcess. setDetectorParams checks the license, validates
 * the builder values and creates the process. Every goVerify* entry point needs that process first
 * and logs and returns while it is null. Each entry point turns its input into a Bitmap and hands
 * it to verifyFrame, logging any exception instead of throwing it. pauseProcess, retryVerify and
 * destroyProcess act on the same process and its timer, engines and executor.
 * evaluateFaceSimiByBitmap bypasses the process and uses the shared engine instance.
 */
package com.ai.face.faceVerify.verify;

import app.image.SignatureUtil;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageProxy;

import com.ai.face.base.utils.DataConvertUtils;
import com.ai.face.core.engine.FaceAISDKEngine;
import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

public class FaceVerifyUtils {
    public enum BitmapType {
        IR, RGB
    }
    private FaceVerifyProcess process;

    /**
     * Cancels and drops the motion countdown, then destroys the anti-spoofing engine, shuts down
     * the executor and releases the face engine; each step is skipped when its member is null.
     */
    public void destroyProcess() {
        if (process != null) {
            if (process.motionTimer != null) {
                process.motionTimer.cancel();
                process.motionTimer = null;
            }
            if (process.antiSpoofingEngine != null) process.antiSpoofingEngine.destroy();
            if (process.executor != null) process.executor.shutdown();
            if (process.faceEngine != null) process.faceEngine.release();
        }
    }

    public void printInfo(Context context) {
        SignatureUtil.logSignature(context);
    }

    /**
     * Out-of-range values are handled in two ways. Liveness step size outside 0..2, compare
     * duration outside 3000..6000 ms and motion type lists shorter than three are replaced with
     * defaults. Threshold, silent threshold and motion timeout only raise a toast and keep their
     * given values. For example, a compare duration of 8000 becomes 5000, but a threshold of 0.5
     * stays 0.5.
     */
    public void setDetectorParams(FaceProcessBuilder builder) {
        FaceAIModelInterface.checkLicense(builder.getLicense());
        // A context that is neither an Activity nor the Application is only logged and toasted,
        // and setup continues.
        if (!(builder.getContext() instanceof Activity) && !(builder.getContext() instanceof Application)) {
            Log.e("FaceAISDK", "Context Type should be Activity/Application Context");
            Toast.makeText(builder.getContext(), R.string.context_type_error, Toast.LENGTH_SHORT).show();
        }
        if (builder.getThreshold() > 0.95f || builder.getThreshold() < 0.75f) {
            Toast.makeText(builder.getContext(), R.string.threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }
        if (builder.getSilentLivenessThreshold() > 0.95f || builder.getSilentLivenessThreshold() < 0.66f) {
            Toast.makeText(builder.getContext(), R.string.silent_threshold_scope_tips, Toast.LENGTH_SHORT).show();
        }
        if (builder.getLivenessStepSize() > 2 || builder.getLivenessStepSize() < 0) {
            builder.setLivenessStepSize(1);
            Toast.makeText(builder.getContext(), R.string.liveness_step_size, Toast.LENGTH_SHORT).show();
        }
        if (builder.getCompareDurationTime() > 6000 || builder.getCompareDurationTime() < 3000) {
            builder.setCompareDurationTime(5000);
            Toast.makeText(builder.getContext(), R.string.compare_time_scope_tips, Toast.LENGTH_SHORT).show();
        }
        if (builder.getMotionLivenessTimeOut() > 22) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_SHORT).show();
        }
        if (builder.getMotionLivenessTimeOut() < 3) {
            Toast.makeText(builder.getContext(), R.string.timeout_scope_tips, Toast.LENGTH_LONG).show();
        }
        if (builder.getMotionLivenessTypes().length < 3) {
            builder.setMotionLivenessTypes(new int[]{1, 2, 3, 4, 5});
            Toast.makeText(builder.getContext(), R.string.liveness_type_size_error, Toast.LENGTH_LONG).show();
        }
        // Built after the corrections, on the same builder object, so the process reads the
        // adjusted values.
        process = new CompareVerifyProcess(builder);
    }

    public void goVerifyWithImageProxy(ImageProxy imageProxy, int lensFacing) {
        goVerify(imageProxy, lensFacing);
    }

    public void goVerifyWithBitmap(Bitmap bitmap) {
        if (process == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        try {
            // Passes null first and the frame second, whereas the IR path passes the colour bitmap
            // first and the IR bitmap second.
            process.verifyFrame(null, bitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }

    public void goVerifyWithNV21Bytes(byte[] nv21, int width, int height, int rotation) {
        if (process == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        // Decodes a new bitmap for every NV21 frame and stores it as the process reference bitmap,
        // replacing the previous one.
        process.referenceBitmap = DataConvertUtils.decodeYuvToBitmap(nv21, width, height, rotation);
        try {
            process.verifyFrame(null, process.referenceBitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }

    public void goVerifyWithIR(Bitmap colorBitmap, Bitmap IRBitmap) {
        if (process == null) {
            Log.e("AI", "没有初始化，init failed,please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        // Size checks only; their results are not used
        if (colorBitmap.getHeight() <= 1280) {
            colorBitmap.getWidth();
        }
        if (IRBitmap.getHeight() <= 1280) {
            IRBitmap.getWidth();
        }
        if (IRBitmap.getWidth() == colorBitmap.getWidth()) {
            IRBitmap.getHeight();
            colorBitmap.getHeight();
        }
        try {
            process.verifyFrame(colorBitmap, IRBitmap);
        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }

    /**
     * Allocates the reusable ARGB_8888 reference bitmap only on the first frame, sized from that
     * frame, then refills it on each later frame; goVerifyWithImageProxy forwards here.
     */
    @Deprecated
    public void goVerify(ImageProxy imageProxy, int lensFacing) {
        if (process == null) {
            Log.e("AI", "没有初始化，init failed。please call faceDetectorUtils.setDetectorParams()");
            return;
        }
        int width = 0;
        int height = 0;
        if (imageProxy == null || imageProxy.getHeight() > 1280 || imageProxy.getWidth() > 1280) {
        } else {
            width = imageProxy.getWidth();
            height = imageProxy.getHeight();
        }

        if (process.referenceBitmap == null) {
            int previewDisplayOrientation = imageProxy.getImageInfo().getRotationDegrees();
            int bitmapWidth = imageProxy.getWidth();
            int bitmapHeight = imageProxy.getHeight();
            // A 90 or 270 degree rotation swaps the sides, so a 640x480 proxy at 90 degrees gives
            // a 480x640 bitmap.
            if (previewDisplayOrientation == 90 || previewDisplayOrientation == 270) {
                // When image is rotated 90/270 degrees, width and height need to be swapped
                bitmapWidth = imageProxy.getHeight();
                bitmapHeight = imageProxy.getWidth();
            }
            process.referenceBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        }
        // Fill the reusable bitmap from the camera frame
        DataConvertUtils.fillBitmapFromProxy(imageProxy, process.referenceBitmap);

        try {
            process.verifyFrame(null, process.referenceBitmap);

        } catch (Exception e) {
            Log.e("process error", e.toString());
        }
    }

    /**
     * 暂停检测，停止动作活体倒计时
     */
    public void pauseProcess() {
        if (process != null) {
            // Unless the process is both verifying and finished, this cancels the countdown and
            // sends tip -11; verifying is set to true in every case.
            if (!process.verifying || !process.finished) {
                if (process.motionTimer != null) {
                    process.motionTimer.cancel();
                    process.motionTimer = null;
                }
                if (process.callBack != null) process.callBack.onProcessTips(-11);
            }
            process.verifying = true;
        }
    }

    public void retryVerify() {
        // Requires setDetectorParams to have created the process first.
        process.reset();
    }

    public float evaluateFaceSimiByBitmap(Context context, Bitmap bitmap1, Bitmap bitmap2) throws InterruptedException {
        // Returns 0 when either bitmap is null; otherwise the score comes from the shared engine
        // instance, with no verify process involved.
        float score = 0;
        FaceAISDKEngine faceEngine = FaceAISDKEngine.getInstance(context);
        if (bitmap1 == null || bitmap2 == null) {
            Log.e("evaluateFaceSimi", "bitmap1==null||bitmap2==null");
            return score;
        }
        score = faceEngine.evaluateFaceSimiByBitmap(bitmap1, bitmap2);
        return score;
    }

}
