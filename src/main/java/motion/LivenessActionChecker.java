package motion;

import android.graphics.PointF;

import com.ai.face.faceVerify.verify.liveness.MotionLivenessMode;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.ArrayList;

/**
 * 动作活体：逐帧记录动作的度量值，判断动作是否完成。
 * 1 张嘴、2 微笑、3 眨眼、4 摇头、5 点头（与 VerifyStatus.ALIVE_DETECT_TYPE_ENUM 一致）
 */
public final class LivenessActionChecker {
    private LivenessActionChecker() {}

    /**
     * @param actionType 动作类型
     * @param face       当前帧的人脸
     * @param frames     本动作已记录的度量值（由调用方在动作完成后清空）
     * @param mode       FAST 或 STANDARD（STANDARD 要求更大的动作幅度）
     * @return 动作是否已完成
     */
    @SuppressWarnings("unchecked")
    public static boolean check(int actionType, Face face, ArrayList frames, MotionLivenessMode mode) {
        float scale = mode == MotionLivenessMode.STANDARD ? 1.5f : 1f;
        switch (actionType) {
            case 1: { // 张嘴：嘴底到鼻底的距离（按人脸高度）变大
                FaceLandmark nose = face.getLandmark(FaceLandmark.NOSE_BASE);
                FaceLandmark mouth = face.getLandmark(FaceLandmark.MOUTH_BOTTOM);
                if (nose == null || mouth == null) return false;
                PointF n = nose.getPosition(), m = mouth.getPosition();
                frames.add((m.y - n.y) / face.getBoundingBox().height());
                return range(frames) > 0.08f * scale;
            }
            case 2: { // 微笑
                Float smile = face.getSmilingProbability();
                return smile != null && smile > (mode == MotionLivenessMode.STANDARD ? 0.9f : 0.8f);
            }
            case 3: { // 眨眼：先睁眼，再闭眼
                Float left = face.getLeftEyeOpenProbability(), right = face.getRightEyeOpenProbability();
                if (left == null || right == null) return false;
                float open = Math.max(left, right);
                frames.add(open);
                return max(frames) > 0.6f && open < 0.2f / scale;
            }
            case 4: // 摇头：左右转头的角度范围
                frames.add(face.getHeadEulerAngleY());
                return range(frames) > 30f * scale;
            case 5: // 点头：抬头低头的角度范围
                frames.add(face.getHeadEulerAngleX());
                return range(frames) > 20f * scale;
            default:
                return false;
        }
    }

    private static float max(ArrayList<Float> values) {
        float max = -Float.MAX_VALUE;
        for (float v : values) max = Math.max(max, v);
        return max;
    }

    private static float range(ArrayList<Float> values) {
        float min = Float.MAX_VALUE;
        for (float v : values) min = Math.min(min, v);
        return max(values) - min;
    }
}
