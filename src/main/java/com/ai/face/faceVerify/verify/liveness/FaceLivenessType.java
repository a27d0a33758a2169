package com.ai.face.faceVerify.verify.liveness;

/**
 * 活体检测类型：无、动作、静默、静默+动作、红外、红外+动作
 */
public enum FaceLivenessType {
    NONE, MOTION, SILENT, SILENT_MOTION, IR, IR_MOTION
}
