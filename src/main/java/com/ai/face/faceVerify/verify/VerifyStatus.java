/*
 * Holds int constants in two nested classes and has no behavior. VERIFY_DETECT_TIPS_ENUM uses only
 * negative values, which ProcessCallBack documents as the codes passed to onProcessTips and
 * onFailed; ALIVE_DETECT_TYPE_ENUM uses only positive values, so the sign alone tells the two
 * tables apart. Inside ALIVE_DETECT_TYPE_ENUM each value is distinct: the actions take 1 to 5 plus
 * 33, missing-landmark results take 11 to 14, head pose and eye states take 30 to 36, and object
 * results take 40 to 42. The numbers are not contiguous and do not follow declaration order, so
 * code should compare against the named constants, not against ranges or positions.
 */
package com.ai.face.faceVerify.verify;

/**
 * 检测结果
 */

public class VerifyStatus {


    /**
     * 提示信息的枚举
     */
    public static class VERIFY_DETECT_TIPS_ENUM {

        /** 失败状态 */
        public static final int ACTION_FAILED = -1;
        /** 动作超时 */
        public static final int ACTION_TIME_OUT = -2;
        /** 没有检测到人脸 */
        public static final int ACTION_NO_FACE = -3;
        /** 动作活体识别中 */
        public static final int ACTION_PROCESS = -4;
        /** 人脸不匹配，未通过验证 */
        public static final int ACTION_NO_MATCH = -5;
        /** 没有设置底库 */
        public static final int ACTION_NO_BASE_IMG = -6;

        /** 多次没有检测到人脸 */
        public static final int NO_FACE_REPEATEDLY = -7;
        /** 人脸太大 */
        public static final int FACE_TOO_LARGE = -8;
        /** 人脸太小 */
        public static final int FACE_TOO_SMALL = -9;
        /** 人脸尺寸合适 */
        public static final int FACE_SIZE_FIT = -10;
        /** 人脸检测暂停 */
        public static final int PAUSE_VERIFY = -11;

        /**
         * Sits apart from the -1 to -12 run, so a check for that run alone does not catch this
         * code or the next one.
         */
        public static final int IR_IMAGE_NULL = -30;
        public static final int IR_LIVE_FAILED = -31;

        /** 警告：画面中只能有一张人脸 */
        @Deprecated
        public static final int FACE_TOO_MANY = -12;

    }

    /**
     * 动作活体检测类型枚举类型
     */
    public static class ALIVE_DETECT_TYPE_ENUM {
        /** 初始化失败 */
        public static final int INIT_ALIVE_ERROR = 10;

        /** 张嘴 */
        public static final int OPEN_MOUSE = 1;
        /** 微笑 */
        public static final int SMILE = 2;
        /** 眨眼 */
        public static final int BLINK = 3;
        /** 摇头 */
        public static final int SHAKE_HEAD = 4;
        /** 点头 */
        public static final int NOD_HEAD = 5;
        /** 抬头 */
        public static final int HEAD_UP = 33;

        /** 当前帧没有检测到眼睛 */
        public static final int NO_EYE = 12;
        /** 当前帧没有检测到鼻子 */
        public static final int NO_NOSE = 11;
        /** 当前帧没有检测到嘴巴 */
        public static final int NO_MOUSE = 13;
        /** 当前帧没有检测到脸颊 */
        public static final int NO_CHEEK = 14;

        /** 当前帧检测到所有人脸关键点 */
        public static final int LAND_MARK_ALL = 15;

        /** 回正 */
        public static final int HEAD_CENTER = 30;
        /** 看左边 */
        public static final int HEAD_LEFT = 31;
        /** 看右边 */
        public static final int HEAD_RIGHT = 32;
        /** 看下方 */
        public static final int HEAD_DOWN = 34;

        /** 右倾头, 歪头 */
        public static final int TILT_HEAD = 35;

        /** 闭眼 */
        public static final int CLOSE_EYE = 36;
        /** 活体检测完成 */
        public static final int ALIVE_CHECK_DONE = 20;


        /** 眼镜框 */
        public static final int OBJ_GLASS = 40;
        /** 口罩 */
        public static final int OBJ_MASK = 41;
        /** 无口罩 */
        public static final int OBJ_MASK_NO = 42;
    }
}
