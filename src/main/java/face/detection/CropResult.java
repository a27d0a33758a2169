package face.detection;

import android.graphics.Bitmap;

/**
 * 裁剪结果数据类，用于封装裁剪操作的输出。
 *
 */
public final class CropResult {
    /** 标识裁剪后是否进行了旋转校正 */
    public final boolean rotated;
    /** 裁剪后的人脸图像位图 */
    public final Bitmap  bitmap;
    /**
     * 构造函数，初始化裁剪结果。
     *
     * @param rotated 是否进行了旋转
     * @param bitmap 裁剪后的人脸图像位图
     */
    public CropResult(boolean rotated, Bitmap bitmap) {
        // rotated true means the bitmap is an expanded, rotated crop that must be detected again.
        this.rotated = rotated;
        this.bitmap = bitmap;
    }
}
