package com.ai.face.faceVerify.verify.liveness;

/**
 * 动作活体检测的模式：FAST 快速，STANDARD 标准（要求更大的动作幅度）
 */
public enum MotionLivenessMode {
    FAST, STANDARD
}
