package com.ai.face.faceVerify.verify;

import android.graphics.Bitmap;

/**
 * 人脸识别结果回调，用于监听识别的开始、暂停、结束的结果回调。
 */

public abstract class ProcessCallBack {

    /**
     * 人脸识别过程中的提示回调
     *
     * @param code 提示信息从 VERIFY_DETECT_TIPS_ENUM 获取
     */
    public abstract void onProcessTips(int code);


    /**
     * 人脸比对识别的结果回调
     *
     * @param pass      识别的结果，true表示通过；否则表示未通过验证
     * @param score     分数
     * @param threshold 阀值
     */
    public void onVerifyMatched(boolean pass, float score, float threshold, Bitmap bitmap) {

    }

    /**
     * 人脸在做动作活体识别的结果回调
     *
     * @param pass  识别的结果，true表示通过；否则表示未通过验证
     */
    @Deprecated
    public void onMotionAliveCheckPass(boolean pass, Bitmap bitmap) {

    }

    /**
     * 活体识别的实时数据回调
     *
     * @param score  识别的实时数据
     */
    public void onLivenessDetected(float score, Bitmap bitmap) {

    }

    /**
     * 人脸识别错误的回调
     *
     * @param code 错误码; 含义在 VERIFY_DETECT_TIPS_ENUM 类中定义.
     * @param msg  错误信息
     */
    public void onFailed(int code, String msg) {

    }

    /**
     * 动作活体倒计时回调
     *
     * @param currentTime 当前动作活体剩余的时间
     */
    public void onTimeCountDown(float currentTime) {

    }
}
