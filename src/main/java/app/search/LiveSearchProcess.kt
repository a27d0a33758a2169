/*
 * Live camera search built on FaceSearchProcess: each frame, converted from YUV if needed, is
 * passed to the face detector with a LiveSearchFaceCallback, which reads and writes this object's
 * public timing and flag fields. isRunning acts as a one-frame gate: it is set before detection
 * and cleared in the callback's no-face and cropped paths, so frames arriving meanwhile are
 * dropped.
 */
package app.search

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.faceSearch.search.SearchProcessBuilder
import kotlin.math.min

/**
 * 实时搜索类
 */
class LiveSearchProcess(
    val processBuilder: SearchProcessBuilder
) : FaceSearchProcess(processBuilder) {

    /**
     * 最后一次匹配时间
     */
    var lastMatchTime = 0L

    /**
     * 最后一次匹配帧
     */
    private var lastBitmap: Bitmap? = null

    /**
     * 开始时间
     */
    var startTime = 0L

    /**
     * 最后一次检测到人脸的时间
     */
    var lastFaceTime = 0L

    /**
     * 相似度
     */
    var matchScore = 0F

    /**
     * 最近记录时间
     */
    var frameCount = 0L

    /**
     * 匹配结果
     */
    private var matchResult = ""

    /**
     * 匹配列表
     */
    private val matchedFaces = ArrayList<Any>(1)

    /**
     * 待匹配列表
     */
    private val pendingFaces = ArrayList<Any>()

    /**
     * 是否启用匹配判断
     */
    var canProcess = true

    /**
     * 处理bitmap格式的 数据
     */
    override fun onBitmapFrame(currentWholeBitmap: Bitmap, desRgbBitmap: Bitmap?) {
        // Frames are also ignored until the face library has loaded at least one row.
        if (isRunning || !faceLibReady) {
            //  处理中，或者数据未加载等待比对的人脸库数据
            return
        } else {
            isRunning = true
        }

        //  记录最后一次匹配帧
        lastBitmap = currentWholeBitmap
        // 取最短边
        val minLen = min(currentWholeBitmap.width, currentWholeBitmap.height)
        //  人脸检测，结果回调到 LiveSearchFaceCallback
        thresholdFilter.detectFaces(
            false,
            currentWholeBitmap,
            LiveSearchFaceCallback(this, minLen, desRgbBitmap, currentWholeBitmap)
        )
    }

    /**
     * 处理图片格式数据
     *
     * @param currentYuvFrame 要处理的yuv图片格式数据
     * @param rotation  画面旋转
     */
    override fun onImageFrame(currentYuvFrame: ImageProxy, rotation: Int) {
        // Checked before conversion as well, so busy or not-ready frames skip the YUV-to-Bitmap
        // work.
        if (isRunning || !faceLibReady) {
            //  处理中，或者数据未加载等待比对的人脸库数据
            return
        }

        //  转换为 Bitmap
        val lastBitmap = DataConvertUtils.imageProxy2Bitmap(
            currentYuvFrame, rotation,
            processBuilder.isImageFlipped
        )

        onBitmapFrame(lastBitmap!!, null)
    }

    /**
     * 停止人脸检测
     */
    override fun stop() {
        // Setting isRunning to true makes both frame methods return early after stop, before the
        // engine and detector are released.
        this@LiveSearchProcess.isRunning = true

        faceEngine.release()
        thresholdFilter.release()

        //  相似度
        matchScore = 0F

        //  匹配结果
        matchResult = ""
    }

}
