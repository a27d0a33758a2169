package face.detection;

import android.graphics.Bitmap;

import com.google.mlkit.vision.face.Face;

import java.util.List;

/**
 * 人脸检测回调接口，定义人脸检测过程中的各种回调方法。
 * 提供三种不同的检测结果回调：单个人脸、多个人脸、裁剪后的人脸图像。
 * <p>
 * 设计理念：
 * - 支持灵活的检测结果回调，可根据需要选择性实现
 * - 提供错误处理回调，便于异常情况处理
 */
public interface FaceCallback {

    /**
     * 当检测到单个人脸时的回调（通常是最大的人脸）。
     *
     * @param face    检测到的人脸信息对象，如果未检测到则为null
     * @param bitmap  原始图像位图，如果未检测到则为null
     */
    void onFaceFound(Face    face, Bitmap bitmap);

    /**
     * 当检测到多个人脸时的回调。
     * 此方法提供默认实现，可根据需要重写。
     *
     * @param faces   检测到的所有人脸列表
     * @param bitmap  原始图像位图
     */
    default void onFacesFound(List<Face> faces, Bitmap bitmap) {
        // 默认空实现，允许调用方选择性重写
    }

    /**
     * 当成功检测到人脸并完成裁剪后的回调方法。
     * 返回已处理的人脸图像。
     *
     * @param face    检测到的人脸信息对象，包含关键点等属性
     * @param bitmap  裁剪并标准化后的人脸图像，尺寸通常为112x112
     */
    void onFaceCropped(Face    face, Bitmap bitmap);

    /**
     * 当人脸检测过程中发生错误时的回调。
     *
     * @param message 错误描述信息，用于调试和日志记录
     */
    void onError(String message);
}
