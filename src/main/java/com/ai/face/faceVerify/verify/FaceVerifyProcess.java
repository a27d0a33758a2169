/*
 * Runs one face verification session built from a FaceProcessBuilder, choosing liveness checks by
 * its liveness type. The constructor copies settings from the builder, decodes the stored face
 * feature and then calls reset(), which sets up per-mode state: an anti-spoofing engine, random
 * motion actions, a countdown timer and the match threshold. Callers feed camera frames to
 * verifyFrame(), which gates re-entry with flags and hands the IR frame to the face detector
 * together with a LivenessFrameCallback that holds this process. Subclasses supply startVerify().
 */
package com.ai.face.faceVerify.verify;

import app.db.FloatArrayCodec;

import face.detection.FaceDetectorHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.core.engine.FaceAISDKEngine;
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.ai.face.lib.R;
import com.silent.engine.AntiSpoofingEngine;

import app.face.check.ModelChecker;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FaceVerifyProcess {
    /**
     * reset() sets this true only for MOTION and NONE; the modes that use the anti-spoofing engine
     * leave it false.
     */
    public volatile boolean motionMode = false;

    public volatile boolean silentCheckDone = false;
    /**
     * This field is static, so every instance shares it. reset() sets it to 1900, then raises it
     * to 2500 for IR and IR_MOTION.
     */
    public static long motionDelayMs = 1900;

    public final FaceProcessBuilder builder;
    public final Context context;
    public final ProcessCallBack callBack;
    public final float[] faceFeature;

    public FaceAISDKEngine faceEngine;
    public FaceDetectorHelper faceMatcher;
    /**
     * reset() restores 0.1, or 1.0 when the liveness type is NONE.
     */
    public float matchThreshold = 0.1f;
    public long lastFrameMs = 0;
    public final ExecutorService executor;
    public int livenessStepSize = 2;
    /**
     * After pickMotionTypes() these slots hold motion type codes taken from the builder, not array
     * positions; slot 1 is filled only when the step size is not 1.
     */
    public final int[] motionTypeIndexes = new int[2];
    public float progress = 0.0f;

    public final ArrayList pendingFrames = new ArrayList<>();
    public long startTimeMs = 0;
    public long lastTimeMs = 0;
    public FaceLivenessType livenessType = FaceLivenessType.NONE;
    public long elapsedMs = 0;
    public int attemptCount = 0;
    public boolean verifying = false;
    public boolean finished = false;

    public Bitmap referenceBitmap;
    public Bitmap previewBitmap;

    public long timeoutStartMs = 0;
    public VerifyCountDownTimer motionTimer;
    public boolean verifyInProgress = false;

    public boolean engineReady = false;
    public AntiSpoofingEngine antiSpoofingEngine;
    public boolean motionPassed = false;
    public boolean livenessPassed = false;
    public boolean actionChecking = false;
    public long livenessSuccessMs = 0;


    public FaceVerifyProcess(FaceProcessBuilder builder) {
        this.builder = builder;
        this.context = builder.getContext();
        this.livenessType = builder.getLivenessType();
        this.livenessStepSize = builder.getLivenessStepSize();
        this.callBack = builder.getProcessCallBack();

        // Decoded once here, so a later change to the builder's feature does not reach this
        // process.
        this.faceFeature = FloatArrayCodec.decodeFloats(builder.getFaceFeature());
        executor = Executors.newSingleThreadExecutor();
        try {
            // If this throws, the error is only logged and faceEngine stays null.
            this.faceEngine = FaceAISDKEngine.getInstance(context);
        } catch (Exception e) {
            Log.e("FaceAI", "VerifyProcess init error:" + e.toString());
        }
        // Must run last, because reset() reads livenessType, livenessStepSize and builder, which
        // are set above.
        reset();
    }

    public abstract void startVerify();

    /**
     * 比对当前帧
     */
    public final void verifyFrame(Bitmap bitmap, Bitmap irBitmap) {
        // Drops the frame while a result is pending or already final, so at most one frame is in
        // detection at a time.
        if (verifying || finished || verifyInProgress) return;
        verifyInProgress = true;
        // The flag is cleared before returning so the next frame is not blocked; the toast is
        // posted to the main looper because this method may be called from a camera thread.
        if (irBitmap == null) {
            verifyInProgress = false;
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, R.string.input_camera_data_error, Toast.LENGTH_SHORT).show()
            );
            return;
        }
        if (attemptCount > 1) {
            return;
        }
        // Detection runs on the IR frame; the callback gets both frames so later stages can use
        // either.
        faceMatcher.detectFaces(false, irBitmap, new LivenessFrameCallback(this, irBitmap, bitmap));
    }

    /**
     * 随机动作序列
     */

    public final void pickMotionTypes() {
        int motionTypes[] = builder.getMotionLivenessTypes();
        Random random = new SecureRandom();
        // With one step, one type is drawn; any other step size draws two.
        if (livenessStepSize == 1) {
            motionTypeIndexes[0] = random.nextInt(motionTypes.length);
            motionTypeIndexes[0] = motionTypes[motionTypeIndexes[0]];
        } else {
            motionTypeIndexes[0] = random.nextInt(motionTypes.length);
            motionTypeIndexes[1] = random.nextInt(motionTypes.length);
            // Moves a duplicate draw to the next position, wrapping: with 4 types and both draws
            // 3, the second becomes (3 + 1) % 4 = 0; with a single type both stay 0. An empty type
            // array makes nextInt throw IllegalArgumentException.
            if (motionTypeIndexes[0] == motionTypeIndexes[1]) {
                motionTypeIndexes[1] = (motionTypeIndexes[1] + 1) % motionTypes.length;
            }
            motionTypeIndexes[0] = motionTypes[motionTypeIndexes[0]];
            motionTypeIndexes[1] = motionTypes[motionTypeIndexes[1]];
        }
    }

    public final void reset() {
        finished = false;
        verifying = false;
        stepIndex = 0;
        timeoutStartMs = 0;
        elapsedMs = 0;
        attemptCount = 0;
        matchThreshold = 0.1f;//重置重新识别的阀值
        startTimeMs = 0;
        verifyInProgress = false;
        motionPassed = false;
        motionMode = false;
        // The timer is built and started only for the three motion modes; its length is the
        // builder's timeout in seconds times 1000.
        if (livenessType.equals(FaceLivenessType.MOTION) || livenessType.equals(FaceLivenessType.IR_MOTION) || livenessType.equals(FaceLivenessType.SILENT_MOTION)) {
            long timeout = builder.getMotionLivenessTimeOut() * 1000L;
            motionTimer = new VerifyCountDownTimer(this, timeout, timeout);
            motionTimer.start();
        }
        ModelChecker.getInstance(context, false).checkModel(context, builder);
        faceMatcher = FaceDetectorHelper.getInstance(2, 0.1f);
        // The 1900 default must be set before the switch so IR and IR_MOTION can raise it.
        motionDelayMs = 1900;

        switch (livenessType) {
            case IR:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = antiSpoofingEngine.init();
                silentCheckDone = false;
                motionDelayMs = 2500;
                break;
            case SILENT:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = antiSpoofingEngine.init();
                silentCheckDone = false;
                break;
            case IR_MOTION:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = antiSpoofingEngine.init();
                silentCheckDone = false;
                pickMotionTypes();
                motionDelayMs = 2500;
                break;
            case SILENT_MOTION:
                antiSpoofingEngine = new AntiSpoofingEngine(context.getAssets());
                engineReady = antiSpoofingEngine.init();
                silentCheckDone = false;
                pickMotionTypes();
                break;
            case MOTION:
                motionMode = true;
                pickMotionTypes();
                break;
        }
        // NONE skips all liveness checks and uses a threshold of 1.0 in place of 0.1.
        if (livenessType.equals(FaceLivenessType.NONE)) {
            motionMode = true;
            matchThreshold = 1.0f;
        }
    }

    /**
     * Its initializer runs before the constructor body, so the reset() call in the constructor
     * still sets it afterwards.
     */
    public int stepIndex = 0;


}
