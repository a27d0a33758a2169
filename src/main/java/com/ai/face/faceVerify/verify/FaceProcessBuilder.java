/*
 * Holds the settings for a face comparison and liveness check, filled in through the nested
 * Builder and read back through getters. The Builder starts with default values, and each setter
 * changes one value and returns the same Builder for chaining. create copies the Builder's current
 * values into a new FaceProcessBuilder, and because the constructor is private, create is the only
 * way to get an instance. Most settings are final after creation; only compare duration, liveness
 * step count and motion types can still be changed through setters.
 */
package com.ai.face.faceVerify.verify;

import android.content.Context;

import com.ai.face.faceVerify.verify.liveness.FaceLivenessType;
import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;

/**
 * 通过Builder模式链式配置相关设置
 */
public class FaceProcessBuilder {
    private final Context context;
    private final float threshold; //比对阈值
    private final int motionLivenessTimeOut; //动作活体检测超时间
    private final MotionLivenessMode livenessDetectionMode;  //动作活体检测的模式 FAST,STANDARD
    private final FaceLivenessType livenessType;  //检测类型
    private final String license; //license FaceAISDK
    private final String faceFeature; //需要比对的特征值
    private final ProcessCallBack processCallBack; //比对流程回调
    private final int cameraType; //摄像头选择
    private final boolean livenessOnly;//只做活体检测
    private final boolean stopVerifyNoFaceRealTime;//无人脸时是否实时停止比对
    private final float silentLivenessThreshold; //静默活体防护级别阈值
    /**
     * Taken from the Builder by reference, so the Builder and every instance it created share one
     * array until a setter replaces it.
     */
    private int[] motionLivenessTypes; //动作活体
    private int livenessStepSize; //动作活体中动作多少设置
    private int compareDurationTime; //比对持续时间
    /**
     * Copies the Builder field by field, so later Builder setter calls do not affect instances
     * already created.
     */
    private FaceProcessBuilder(Builder builder){
        this.cameraType = builder.cameraType;
        this.context=builder.context;
        this.livenessDetectionMode=builder.livenessDetectionMode;
        this.faceFeature=builder.faceFeature;
        this.processCallBack=builder.processCallBack;
        this.threshold=builder.threshold;
        this.motionLivenessTimeOut=builder.motionLivenessTimeOut;
        this.livenessStepSize=builder.motionLivenessStepSize;
        this.silentLivenessThreshold=builder.silentLivenessThreshold;
        this.livenessType=builder.livenessType;
        this.license=builder.license;
        this.livenessOnly=builder.livenessOnly;
        this.stopVerifyNoFaceRealTime=builder.stopVerifyNoFaceRealTime;
        this.compareDurationTime=builder.compareDurationTime;
        this.motionLivenessTypes=builder.motionLivenessTypes;
    }

    public int getCameraType() {
        return cameraType;
    }

    public int getCompareDurationTime() {
        return compareDurationTime;
    }

    public Context getContext() {
        return context;
    }

    public String getFaceFeature() {
        return faceFeature;
    }

    public String getLicense() {
        return license;
    }

    public MotionLivenessMode getLivenessDetectionMode() {
        return livenessDetectionMode;
    }

    public int getLivenessStepSize() {
        return livenessStepSize;
    }

    public FaceLivenessType getLivenessType() {
        return livenessType;
    }

    public int getMotionLivenessTimeOut() {
        return motionLivenessTimeOut;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this object's settings and
     * those of any other holder of the same array.
     */
    public int[] getMotionLivenessTypes() {
        return motionLivenessTypes;
    }

    public ProcessCallBack getProcessCallBack() {
        return processCallBack;
    }

    public float getSilentLivenessThreshold() {
        return silentLivenessThreshold;
    }

    public float getThreshold() {
        return threshold;
    }

    public boolean isLivenessOnly() {
        return livenessOnly;
    }

    public boolean isStopVerifyNoFaceRealTime() {
        return stopVerifyNoFaceRealTime;
    }

    /**
     * One of three settings that can still change after create; the rest have no setters on this
     * class.
     */
    public void setCompareDurationTime(int compareDurationTime) {
        this.compareDurationTime = compareDurationTime;
    }

    //动作活体中动作数量
    public void setLivenessStepSize(int step) {
        this.livenessStepSize = step;
    }

    //选择可选动作
    public void setMotionLivenessTypes(int[] motionLivenessTypes) {
        this.motionLivenessTypes = motionLivenessTypes;
    }

    public static class Builder {
        private final Context context;
        private float threshold = 0.85f; //比对阈值
        private MotionLivenessMode livenessDetectionMode = MotionLivenessMode.FAST;
        /**
         * faceFeature, processCallBack and livenessType have no default and stay null unless their
         * setters are called.
         */
        private String faceFeature; //需要比对的特征值
        private ProcessCallBack processCallBack; //比对流程回调
        private int motionLivenessTimeOut=20; //动作活体检测超时间
        private int motionLivenessStepSize=2; //动作活体检测动作执行次数
        private FaceLivenessType livenessType; //检测类型
        private boolean livenessOnly=false; //默认不只做活体检测
        private int compareDurationTime=5000; //比对持续时间
        private float silentLivenessThreshold=0.88f; //防护级别阈值
        private String license="FaceAISDK";
        private int cameraType =1; //默认摄像头类型
        private boolean stopVerifyNoFaceRealTime=false;//无人脸时是否实时停止比对
        private int[] motionLivenessTypes={1,2,3,4,5}; //动作活体
        /**
         * Only the Context is required; every other value keeps its default until its setter is
         * called.
         */
        public Builder(Context context) {
            this.context=context;
        }
        /**
         * Can be called more than once; each call returns a new instance holding the Builder's
         * current values.
         */
        public FaceProcessBuilder create() {
            return new FaceProcessBuilder(this);
        }

        public Builder setCameraType(int cameraType){
            this.cameraType=cameraType;
            return this;
        }

        public Builder setCompareDurationTime(int time){
            this.compareDurationTime=time;
            return this;
        }

        public Builder setFaceFeature(String feature){
            this.faceFeature=feature;
            return this;
        }

        public Builder setLivenessDetectionMode(MotionLivenessMode livenessDetectionMode) {
            this.livenessDetectionMode=livenessDetectionMode;
            return this;
        }

        public Builder setLivenessOnly(boolean only){
            this.livenessOnly=only;
            return this;
        }

        public Builder setLivenessType(FaceLivenessType livenessType){
            this.livenessType=livenessType;
            return this;
        }

        public Builder setMotionLivenessStepSize(int step){
            this.motionLivenessStepSize =step;
            return this;
        }

        //动作活体检测超时时间
        public Builder setMotionLivenessTimeOut(int seconds){
            this.motionLivenessTimeOut=seconds;
            return this;
        }

        /**
         * 设置活体检测动作,多个用逗号","分隔,比如"1,2,3"
         * 为空时保留原有设置,默认是全部动作
         * @param types 活体动作
         */
        public Builder setMotionLivenessTypes(String types) {
            // Null or blank input returns the Builder unchanged, keeping the previous array, which
            // defaults to {1,2,3,4,5}.
            if (types!=null&&!types.trim().isEmpty()){
                // Example: " 1, 3,5 " trims to "1, 3,5", splits into three parts and gives {1, 3,
                // 5}. A trailing comma as in "1,2," gives {1, 2} because split drops trailing
                // empty parts.
                String[] split=types.trim().split(",");
                int[] intResult= new int[split.length];
                for (int i = 0; i <split.length ; i++) {
                    // A non-numeric part, or an empty inner part as in "1,,2", makes parseInt
                    // throw NumberFormatException. The field is assigned only after the loop, so
                    // the previous array is then kept.
                    intResult[i]=Integer.parseInt(split[i].trim());
                }
                this.motionLivenessTypes =intResult;
            }
            return this;
        }

        public Builder setProcessCallBack(ProcessCallBack callback){
            processCallBack=callback;
            return this;
        }

        public Builder setSilentLivenessThreshold(float result){
            this.silentLivenessThreshold =result;
            return this;
        }

        public Builder setStopVerifyNoFaceRealTime(boolean isStop){
            this.stopVerifyNoFaceRealTime=isStop;
            return this;
        }

        public Builder setThreshold(float threshold){
            this.threshold=threshold;
            return this;
        }


    }
}
