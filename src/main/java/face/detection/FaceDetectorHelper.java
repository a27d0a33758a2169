/*
 * Finds faces in a bitmap with ML Kit and turns the widest one into a 112x112 face image.
 * detectFaces starts asynchronous detection, and its success listener hands the faces to
 * cropLargestFace. That method either crops directly, or crops an enlarged region rotated against
 * the eye line and detects again, sending the second result to normalizeFaceCrop. All results
 * reach the caller only through FaceCallback, from the detector task listeners. One shared helper
 * is kept per contourMode and minFaceSize pair, and getInstance closes the old detector whenever
 * either setting changes.
 */
package face.detection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 人脸检测辅助类，封装Google的ML Kit FaceDetector功能。
 * 提供人脸检测、关键点识别、图像裁剪和旋转矫正功能。
 * 使用单例模式管理检测器实例。
 * <p>
 * 核心功能：
 * 1. 人脸检测和边界框提取
 * 2. 关键点位置识别
 * 3. 图像裁剪和旋转矫正
 * 4. 分辨率调整和尺寸归一化
 */
public final class FaceDetectorHelper {

    /**
     * 当前轮廓模式，可能是NONE或ALL
     */
    public final int                contourMode;
    /**
     * 最小人脸尺寸阈值，小于该值的人脸将被忽略
     */
    public final float              minFaceSize;
    /**
     * ML Kit人脸检测器实例
     */
    public final FaceDetector       detector;
    /**
     * 单例实例，使用volatile保证多线程可见性
     */
    public static volatile FaceDetectorHelper instance;
    /**
     * 图像绘制画笔，启用抗锯齿和位图过滤以提高图像质量
     */
    public static final   Paint               paint    = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * 构造函数，初始化检测器配置。
     */
    public FaceDetectorHelper(
            int contourMode,
            float minFaceSize
                              ) {
        this.contourMode = contourMode;
        this.minFaceSize = minFaceSize;

        // 配置ML Kit人脸检测器选项
        FaceDetectorOptions.Builder optionsBuilder = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST) // 快速模式
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)       // 获取完整关键点
                .setContourMode(contourMode)                                    // 设置轮廓检测模式
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL) // 启用所有分类
                .setMinFaceSize(minFaceSize);                                   // 设置最小人脸尺寸

        // The detector options are fixed at construction, which is why getInstance builds a new
        // helper instead of reconfiguring this one.
        this.detector = FaceDetection.getClient(optionsBuilder.build());
    }

    /**
     * 获取FaceDetectorHelper的单例实例。
     *
     * @param contourMode 轮廓模式
     * @param minFaceSize 最小人脸尺寸
     * @return FaceDetectorHelper实例
     */
    public static FaceDetectorHelper getInstance(int contourMode, float minFaceSize) {
        // 双重检查锁定模式确保线程安全
        if (instance == null || instance.contourMode != contourMode || instance.minFaceSize != minFaceSize) {
            // The condition is checked again under the class lock, so two threads that both see a
            // mismatch do not each build a detector.
            synchronized (FaceDetectorHelper.class) {
                if (instance == null || instance.contourMode != contourMode || instance.minFaceSize != minFaceSize) {
                    // 如果配置发生变化，释放旧实例
                    if (instance != null) {
                        // The previous detector is closed here, so any caller still holding the
                        // previous helper has a closed detector.
                        instance.release();
                    }

                    instance = new FaceDetectorHelper(contourMode, minFaceSize);
                }
            }
        }
        return instance;
    }

    /**
     * 检测图像中的人脸。
     *
     * @param isAppend 是否返回所有检测到的人脸
     * @param bitmap 输入的图像位图
     * @param callback 检测结果的回调函数
     */
    public void detectFaces(boolean isAppend,Bitmap bitmap, FaceCallback callback) {
        // 将Bitmap转换为ML Kit的InputImage格式
        InputImage image = InputImage.fromBitmap(bitmap, 0);

        // 异步处理人脸检测
        detector.process(image).addOnSuccessListener(faces -> cropLargestFace(callback, bitmap,isAppend, faces)).addOnFailureListener(e -> callback.onError(e.getMessage()));
    }

    /**
     * 根据检测结果裁剪图像中的最大人脸。
     *
     * @param callback 回调接口，用于返回处理结果
     * @param bitmap 原始图像位图
     * @param isAppend 是否返回所有检测到的人脸
     * @param faces 检测到的人脸列表
     */
    public void cropLargestFace(
            FaceCallback callback,
            Bitmap bitmap,
            boolean isAppend,
            List<Face> faces
                                ) {
        // 如果没有检测到人脸，返回空结果
        if (faces.isEmpty()) {
            // With no faces, onFaceFound gets null for both arguments and onFacesFound gets a null
            // list with the original bitmap. onFaceCropped is not called.
            callback.onFaceFound(null, null);
            callback.onFacesFound(null, bitmap);
            return;
        }

        // 如果需要返回所有人脸
        if (isAppend) {
            // With isAppend set, only onFacesFound is called and no cropping happens.
            callback.onFacesFound(faces, bitmap);
            return;
        }

        // 查找图像中最大的人脸
        Face largestFace = Collections.max(faces, Comparator.comparingInt(face -> face.getBoundingBox().width()));

        // Largest means the widest bounding box. onFaceFound fires before cropping, so the same
        // face later reaches onFaceCropped as well.
        callback.onFaceFound(largestFace, bitmap);

        // 获取两只眼睛的关键点
        FaceLandmark leftEye = largestFace.getLandmark(FaceLandmark.LEFT_EYE);
        FaceLandmark rightEye = largestFace.getLandmark(FaceLandmark.RIGHT_EYE);
        // rotation stays null when either eye landmark is missing, which forces the enlarged path
        // below with no rotation applied.
        Float rotation = null;

        if (leftEye != null && rightEye != null) {
            PointF leftPos = leftEye.getPosition();
            PointF rightPos = rightEye.getPosition();

            // 计算两眼之间的连线与水平线的角度
            double deltaY = leftPos.y - rightPos.y;
            double deltaX = leftPos.x - rightPos.x;
            // Angle of the eye line in degrees, in (-180, 180]; e.g. right (100,100), left
            // (200,110) gives about 5.7, so the direct path is skipped.
            rotation = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
        }

        // The detector box can extend past the bitmap, so the direct crop below checks all four
        // edges first.
        Rect safeBounds = largestFace.getBoundingBox();
        CropResult cropResult;

        // 如果人脸角度小于5度、接近正方形且完全位于图像内，则直接裁剪
        if (rotation != null && Math.abs(rotation) < 5 && Math.abs(safeBounds.width() - safeBounds.height()) < 5 && safeBounds.left >= 0 && safeBounds.top >= 0 && safeBounds.right < bitmap.getWidth() && safeBounds.bottom < bitmap.getHeight()) {

            // 裁剪出人脸区域并缩放到标准尺寸
            Bitmap cropped = Bitmap.createBitmap(bitmap, safeBounds.left, safeBounds.top, safeBounds.width(), safeBounds.height());

            // For example, a 200x203 box at (50,60) in a 640x480 image with a 2 degree eye angle
            // takes this path and is scaled straight to 112x112 with no second detection.
            Bitmap scaled = Bitmap.createScaledBitmap(cropped, 112, 112, true);
            cropResult = new CropResult(false, scaled);
        } else {
            // 需要进行旋转矫正，先扩大裁剪区域再旋转校正
            Rect expandedBounds = new Rect();
            // The box grows by half its width and height on each side and is clamped to the image.
            // For example, (100,100,300,300) in a 640x480 bitmap becomes (0,0,400,400).
            expandedBounds.left = Math.max(safeBounds.left - safeBounds.width() / 2, 0);
            expandedBounds.top = Math.max(safeBounds.top - safeBounds.height() / 2, 0);
            expandedBounds.right = Math.min(safeBounds.right + safeBounds.width() / 2, bitmap.getWidth());
            expandedBounds.bottom = Math.min(safeBounds.bottom + safeBounds.height() / 2, bitmap.getHeight());

            Matrix transformMatrix = new Matrix();
            // The matrix steps are post-applied, so the rotation happens first and any scaling
            // then applies to the rotated result.
            if (rotation != null) {
                // 反向旋转以抵消人脸的倾斜角度
                transformMatrix.postRotate(-rotation);
            }

            // 如果裁剪宽度大于400像素，则进行缩放
            if (expandedBounds.width() > 400) {
                // The scale is 400 divided by the region width; for example, an 800 px wide region
                // gives 0.5 on both axes.
                float scaleFactor = 400.0f / expandedBounds.width();
                transformMatrix.postScale(scaleFactor, scaleFactor);
            }

            Bitmap transformed = Bitmap.createBitmap(bitmap, expandedBounds.left, expandedBounds.top, expandedBounds.width(), expandedBounds.height(), transformMatrix, true);

            // rotated is true even when no angle was applied, so every non-direct crop gets a
            // second detection.
            cropResult = new CropResult(true, transformed);
        }

        // 如果无需进一步处理，直接返回裁剪结果
        if (!cropResult.rotated) {
            callback.onFaceCropped(largestFace, cropResult.bitmap);
            return;
        }

        // 对旋转后的图像重新进行人脸检测以获取精确边界
        InputImage secondImage = InputImage.fromBitmap(cropResult.bitmap, 0);
        // The second detection runs on the transformed bitmap, so its boxes are in that bitmap's
        // coordinates, which normalizeFaceCrop relies on.
        detector.process(secondImage).addOnSuccessListener(secondFaces -> normalizeFaceCrop(callback, cropResult, secondFaces)).addOnFailureListener(e -> callback.onError(e.getMessage()));
    }

    /**
     * 标准化人脸裁剪图像，确保输出为正方形。
     *
     * @param callback 回调接口
     * @param cropResult 第一次裁剪的结果
     * @param secondFaces 在裁剪图像中检测到的人脸列表
     */
    public void normalizeFaceCrop(
            FaceCallback callback,
            CropResult cropResult,
            List<Face> secondFaces
                                  ) {

        // If the transformed crop yields no face, onFaceCropped gets null for both the face and
        // the image.
        if (secondFaces.isEmpty()) {
            callback.onFaceCropped(null, null);
            return;
        }

        // 获取第二次检测到的人脸边界
        Face largestSecondFace = secondFaces.get(0);
        // The first face in the list is used, not the widest.
        Rect bounds = largestSecondFace.getBoundingBox();

        // 获取裁剪后的位图
        Bitmap source = cropResult.bitmap;

        // 确保裁剪边界在图像范围内
        int left = Math.max(0, bounds.left);
        // The box is clamped to the transformed bitmap, so the crops below stay inside it.
        int top = Math.max(0, bounds.top);
        int right = Math.min(bounds.right, source.getWidth());
        int bottom = Math.min(bounds.bottom, source.getHeight());

        Rect finalBounds = new Rect(left, top, right, bottom);

        // 计算高宽差，如果差异超过5像素则进行对齐处理
        int widthDiff = bottom - top - (right - left);

        // finalBitmap stays null, and is passed to onFaceCropped as null, when the box is within 5
        // px of square but the source is recycled or the clamped box is empty.
        Bitmap finalBitmap = null;

        // widthDiff is height minus width. For example, a box 100 wide and 120 tall gives 20, so
        // halfDiff 10 widens it by 10 px on each side to 120x120. A wider-than-tall box gives a
        // negative diff and narrows instead.
        if (Math.abs(widthDiff) > 5) {
            // 对齐非正方形裁剪
            int halfDiff = widthDiff / 2;
            finalBounds.left -= halfDiff;
            finalBounds.right += halfDiff;

            // 重新确保边界在图像范围内
            left = Math.max(0, finalBounds.left);
            // Clamping after widening can leave the box non-square again, which is why it is
            // fitted onto the canvas below rather than stretched.
            right = Math.min(finalBounds.right, source.getWidth());

            finalBounds.left = left;
            finalBounds.right = right;

            // 创建对齐后的人脸图像
            Bitmap alignedBitmap = Bitmap.createBitmap(source, finalBounds.left, finalBounds.top, finalBounds.width(), finalBounds.height());

            // 创建标准尺寸的白色背景画布
            finalBitmap = Bitmap.createBitmap(112, 112, Bitmap.Config.RGB_565);
            // The canvas is a white 112x112 RGB_565 image, so any area not covered by the face
            // stays white.
            finalBitmap.eraseColor(Color.WHITE);

            int alignedWidth = alignedBitmap.getWidth();
            int alignedHeight = alignedBitmap.getHeight();

            // 计算缩放比例以适应画布
            float scale = 112.0f / Math.max(alignedWidth, alignedHeight);
            // For example, a 120x100 crop gives a scale of about 0.933, a drawn size of 112x93.3
            // and offsetY of about 9.3, so it is centred with white bands above and below.
            float newWidth = alignedWidth * scale;
            float newHeight = alignedHeight * scale;
            float offsetX = (112.0f - newWidth) / 2.0f;
            float offsetY = (112.0f - newHeight) / 2.0f;

            // 在画布上居中绘制缩放后的图像
            Canvas canvas = new Canvas(finalBitmap);
            RectF targetRect = new RectF(offsetX, offsetY, offsetX + newWidth, offsetY + newHeight);
            canvas.drawBitmap(alignedBitmap, null, targetRect, paint);

        } else if (!source.isRecycled()) {
            // This branch covers boxes whose width and height differ by at most 5 px.
            int originalWidth = finalBounds.width();
            int originalHeight = finalBounds.height();

            if (originalWidth > 0 && originalHeight > 0) {
                // 若目标尺寸等于标准尺寸，则直接裁剪
                if (originalWidth == 112 && originalHeight == 112) {
                    // A box that is exactly 112x112 is copied without scaling.
                    finalBitmap = Bitmap.createBitmap(source, finalBounds.left, finalBounds.top, originalWidth, originalHeight);
                } else {
                    // 否则，绘制到指定大小的画布中
                    finalBitmap = Bitmap.createBitmap(112, 112, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(finalBitmap);
                    Rect destRect = new Rect(0, 0, 112, 112);
                    // Any other size is stretched to fill 112x112, so a difference of up to 5 px
                    // slightly changes the aspect ratio.
                    canvas.drawBitmap(source, finalBounds, destRect, paint);
                }
            }
        }

        // 返回最终处理好的人脸图像
        callback.onFaceCropped(secondFaces.get(0), finalBitmap);
    }

    /**
     * 释放资源并清理单例实例。
     * 应在不再需要时调用。
     */
    public synchronized void release() {

        if (detector != null) {
            // After this, the helper's detector is closed for all later detectFaces calls.
            detector.close();
        }

        // The shared reference is cleared only when this object is still the current one, so
        // releasing an older helper does not drop a newer one.
        if (instance == this) {
            instance = null;
        }
    }
}
