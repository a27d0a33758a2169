/*
 * Takes one still photo with the front camera through Camera2 and returns it as a temporary JPEG
 * file. capturePhoto runs on the IO dispatcher: it requests the camera permission on Main, picks a
 * front-facing camera, then suspends in openCameraAndCapture until a camera callback resumes the
 * shared continuation. Device, session and capture callbacks run on one dedicated handler thread,
 * while the JPEG bytes are written in a coroutine launched on lifecycleScope. A finally block
 * calls releaseResources to close the camera objects whatever the outcome, and cleanup deletes the
 * last returned file.
 */
package com.evmedex.im.view.face

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.log.Logger
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 相机 Camera2 API 封装类
 * 负责拍照、资源管理、权限检查
 */
class CameraCaptureHelper(
    private val activity: Activity,
    private val lifecycleScope: CoroutineScope
) {

    /**
     * Camera2 objects for the capture in progress; setupCaptureSession and onOpened fill them, and
     * releaseResources closes them and sets them back to null.
     */
    private var cameraCaptureSession: CameraCaptureSession? = null
    private var cameraDevice: CameraDevice? = null
    private var imageReader: ImageReader? = null
    private var previewSurface: Surface? = null
    private var surfaceTexture: SurfaceTexture? = null

    /** 保存当前的临时文件路径，用于后续清理 */
    private var currentTempFile: File? = null

    /**
     * Started in init; the openCamera callbacks (through cameraExecutor) and the session callbacks
     * are delivered on this thread's looper, and releaseResources calls quitSafely on it.
     */
    private val cameraHandlerThread: HandlerThread = HandlerThread("CameraHandlerThread")
    private lateinit var cameraHandler: Handler
    /**
     * Kept so that onCaptureFailed in the private capturePhoto can resume the same continuation
     * that openCameraAndCapture is suspended on.
     */
    private var captureContinuation: CancellableContinuation<File>? = null

    // 在相机线程上执行回调
    private val cameraExecutor: Executor by lazy {
        // Being lazy, this block first runs when openCamera uses the executor, after init has
        // assigned cameraHandler; an eager initializer would run before init and hit the
        // unassigned lateinit.
        Executor { command -> cameraHandler.post(command) }
    }

    init {
        // 先启动线程，然后获取 Handler
        cameraHandlerThread.start()
        // The looper exists only after start(), so these two steps must stay in this order.
        cameraHandler = Handler(cameraHandlerThread.looper)
    }

    /**
     * 拍摄照片
     * @return 拍摄结果
     */
    suspend fun capturePhoto(): CaptureResult = withContext(Dispatchers.IO) {
        // Catches are tried in order, so camera access and security failures get their own
        // messages and anything else, including failures from the callbacks, becomes the generic
        // error.
        try {
            // 检查权限
            if (!requestCameraPermission()) {
                return@withContext CaptureResult.Error("相机权限被拒绝")
            }

            // 获取前置摄像头ID
            val cameraId = getFrontCameraId() ?: return@withContext CaptureResult.Error("未找到前置摄像头")

            // 获取特性
            val characteristics = getCameraCharacteristics(cameraId)

            // 打开相机并拍照
            val result = openCameraAndCapture(cameraId, characteristics)

            // 保存临时文件路径
            currentTempFile = result

            // By this point the JPEG is already on disk, so the release in finally does not affect
            // the returned file.
            CaptureResult.Success(result)

    } catch (e: CameraAccessException) {
            CaptureResult.Error("相机访问异常: ${e.message}")
        } catch (e: SecurityException) {
            CaptureResult.Error("安全异常: ${e.message}")
        } catch (e: Exception) {
            CaptureResult.Error("拍照失败: ${e.message}")
        } finally {
            // Runs on success, on error and on early return, so the camera is never left open
            // after this call.
            releaseResources()
        }
    }

    /**
     * 请求相机权限
     */
    private suspend fun requestCameraPermission(): Boolean = withContext(Dispatchers.Main) {
        try {
            // The Boolean result decides whether capture continues; a failed FragmentActivity cast
            // or any other exception is logged and treated as denied.
            PermissionManager.coRequestAllPermissions(
                activity as FragmentActivity,
                "请授权相机权限",
                android.Manifest.permission.CAMERA
            )
        } catch (e: Exception) {
            Logger.e("请求相机权限异常: ${e.message}")
            false
        }
    }

    /**
     * 获取前置摄像头ID
     */
    private fun getFrontCameraId(): String? {
        return try {
            val cameraManager = activity.getSystemService(CameraManager::class.java)!!
            // Returns the first camera in list order whose LENS_FACING is front, or null when none
            // matches, which the caller turns into an error result.
            cameraManager.cameraIdList.firstOrNull { cameraId ->
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                characteristics.get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_FRONT
            }
        } catch (e: CameraAccessException) {
            Logger.e("获取相机ID失败: ${e.message}")
            null
        }
    }

    /**
     * 获取相机特性
     */
    private fun getCameraCharacteristics(cameraId: String): CameraCharacteristics {
        val cameraManager = activity.getSystemService(CameraManager::class.java)!!
        return cameraManager.getCameraCharacteristics(cameraId)
    }

    /**
     * 打开相机并拍照
     */
    private suspend fun openCameraAndCapture(
        cameraId: String,
        characteristics: CameraCharacteristics
    ): File = suspendCancellableCoroutine { continuation ->
        val cameraManager = activity.getSystemService(CameraManager::class.java)!!

        // onOpened stores the device before configuring, so releaseResources can close it later; a
        // setup exception fails the capture.
        val stateCallback = object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                this@CameraCaptureHelper.cameraDevice = camera
                try {
                    setupCaptureSession(camera, characteristics, continuation)
                } catch (e: Exception) {
                    continuation.resumeWithException(Exception("配置相机失败: ${e.message}"))
                }
            }

            override fun onDisconnected(camera: CameraDevice) {
                releaseResources()
                if (continuation.isActive) {
                    continuation.resumeWithException(Exception("相机断开连接"))
                }
            }

            override fun onError(camera: CameraDevice, error: Int) {
                releaseResources()
                if (continuation.isActive) {
                    continuation.resumeWithException(Exception("相机错误: $error"))
                }
            }
        }

        cameraManager.openCamera(cameraId, cameraExecutor, stateCallback)

        // Cancelling the suspended caller, for example when lifecycleScope ends, closes the camera
        // objects.
        continuation.invokeOnCancellation {
            releaseResources()
        }
    }

    /**
     * 配置拍摄会话
     */
    private fun setupCaptureSession(
        camera: CameraDevice,
        characteristics: CameraCharacteristics,
        continuation: CancellableContinuation<File>
    ) {
        // Falls back to 0 degrees when the characteristic is missing.
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val deviceOrientation = activity.windowManager.defaultDisplay.rotation
        val targetSize = getTargetSize(characteristics)

        val (width, height) = Pair(targetSize.width, targetSize.height)
        captureContinuation = continuation
        // maxImages is 1, so each image must be closed before the reader can deliver another; the
        // listener below closes it right after copying.
        imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1)

        val texture = SurfaceTexture(0).apply {
            setDefaultBufferSize(targetSize.width, targetSize.height)
        }
        surfaceTexture = texture
        previewSurface = Surface(texture)

        imageReader?.setOnImageAvailableListener({ reader ->
            lifecycleScope.launch(Dispatchers.IO) {
                // 将拍到的 JPEG 数据写入临时文件
                try {
                    // The bytes are copied out first because the plane buffer is unusable once the
                    // image is closed.
                    val image = reader.acquireLatestImage() ?: return@launch
                    val bytes = try {
                        val buffer = image.planes[0].buffer
                        // remaining() equals the JPEG's byte count, so the array holds exactly the
                        // encoded image.
                        ByteArray(buffer.remaining()).also { buffer.get(it) }
                    } finally {
                        image.close()
                    }
                    // createTempFile adds a unique part to the name, so earlier captures in
                    // cacheDir are not overwritten.
                    val file = File.createTempFile("capture_", ".jpg", activity.cacheDir)
                    file.writeBytes(bytes)
                    // The isActive checks keep a continuation that was already resumed or
                    // cancelled from being resumed a second time, which would throw.
                    if (continuation.isActive) {
                        continuation.resume(file)
                    }
                } catch (e: Exception) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(e)
                    }
                }
            }
        }, null)

        camera.createCaptureSession(
            listOf(imageReader!!.surface),
            object : CameraCaptureSession.StateCallback() {
                // The single still capture is issued as soon as the session is ready; there is no
                // repeating preview request.
                override fun onConfigured(session: CameraCaptureSession) {
                    cameraCaptureSession = session
                    capturePhoto(session, sensorOrientation, deviceOrientation)
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    releaseResources()
                    if (continuation.isActive) {
                        continuation.resumeWithException(Exception("相机配置失败"))
                    }
                }
            },
            cameraHandler
        )
    }

    /**
     * 获取目标分辨率
     */
    private fun getTargetSize(characteristics: CameraCharacteristics): Size {
        val streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val outputSizes = streamConfigurationMap?.getOutputSizes(ImageFormat.JPEG) ?: emptyArray()

        // Prefers an exact 1280x720 JPEG size, otherwise the largest area, otherwise 1280x720 when
        // the list is empty; for example, from 4000x3000 and 1920x1080 it picks 4000x3000
        // (12,000,000 pixels against 2,073,600).
        return outputSizes.find { it.width == 1280 && it.height == 720 }
            ?: outputSizes.maxByOrNull { it.width * it.height }
            ?: Size(1280, 720)
    }

    /**
     * 计算输出尺寸
     */
    private fun calculateDimensions(sensorOrientation: Int): Pair<Int, Int> {
        return when (sensorOrientation) {
            // Swaps width and height for sideways sensors: 90 or 270 gives 720x1280, any other
            // value gives 1280x720.
            90, 270 -> Pair(720, 1280)
            else -> Pair(1280, 720)
        }
    }

    /**
     * 执行拍照
     */
    private fun capturePhoto(
        session: CameraCaptureSession,
        sensorOrientation: Int,
        deviceOrientation: Int
    ) {
        // When cameraDevice is null the request stays null and no capture is sent.
        val captureRequest = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)?.apply {
            addTarget(imageReader!!.surface)

            // 设置自动对焦模式
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)

            // 设置自动曝光模式
            set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)

            // 计算方向
            val rotation = when (deviceOrientation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            // Adds the display rotation to the sensor orientation modulo 360; for example, sensor
            // 270 with ROTATION_90 gives (270+90)%360 = 0, and sensor 90 with ROTATION_180 gives
            // 270.
            val jpegOrientation = (sensorOrientation + rotation) % 360
            set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation)

        }?.build()

        captureRequest?.let {
            session.capture(it, object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    // The CaptureFailure reason code is put into the error message passed to the
                    // waiting caller.
                    captureContinuation?.let { c ->
                        if (c.isActive) c.resumeWithException(Exception("拍照失败: ${failure.reason}"))
                    }
                }
            }, null)
        }
    }

    /**
     * 释放资源
     */
    private fun releaseResources() {
        // Closes the session before the device and the reader before the surfaces, then nulls
        // every field so later calls from the other callbacks or the finally block skip them;
        // quitSafely lets messages already queued on the camera thread finish.
        try {
            cameraCaptureSession?.close()
            cameraDevice?.close()
            imageReader?.close()
            previewSurface?.release()
            surfaceTexture?.release()

            cameraCaptureSession = null
            cameraDevice = null
            imageReader = null
            previewSurface = null
            surfaceTexture = null

            cameraHandlerThread.quitSafely()
        } catch (e: Exception) {
            Logger.e("释放相机资源失败: ${e.message}")
        }
    }

    /**
     * 清理临时文件
     */
    fun cleanup() {
        // 删除临时文件
        currentTempFile?.let { deleteTempFile(it) }
        // The reference is cleared even when the delete fails, so a second cleanup does not retry
        // the same file.
        currentTempFile = null
    }

    /**
     * 删除临时文件
     * @param file 要删除的文件
     * @return true 表示删除成功或文件不存在
     */
    fun deleteTempFile(file: File): Boolean {
        // Returns true when the file was deleted or did not exist, and false when delete() fails
        // or throws.
        return try {
            if (file.exists()) {
                val deleted = file.delete()
                if (deleted) {
                    Logger.i("删除临时文件成功: ${file.name}")
                } else {
                    Logger.w("删除临时文件失败: ${file.name}")
                }
                deleted
            } else {
                true // 文件不存在，认为删除成功
            }
        } catch (e: SecurityException) {
            Logger.e("删除文件权限不足: ${e.message}")
            false
        } catch (e: Exception) {
            Logger.e("删除文件异常: ${e.message}")
            false
        }
    }

    /**
     * 拍照结果密封类
     */
    sealed class CaptureResult {
        /**
         * Success hands the caller the temporary JPEG, which stays in cacheDir until cleanup or
         * deleteTempFile removes it.
         */
        data class Success(val file: File): CaptureResult()
        data class Error(val message: String): CaptureResult()
    }
}

/**
 * Copies plane 0 of the image into a new file in cacheDir on the IO dispatcher and wraps any
 * failure in an exception carrying the cause. The stream is closed in finally, with close errors
 * only logged, and the caller remains responsible for closing the Image.
 */
private suspend fun saveImageToFile(context: Context, image: Image): File {
    return withContext(Dispatchers.IO) {
        var output: FileOutputStream? = null
        try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)

            // The name depends only on the current millisecond, so two saves in the same
            // millisecond write to the same file, and FileOutputStream truncates the earlier one.
            val fileName = "face_${System.currentTimeMillis()}.jpg"
            val file = File(context.cacheDir, fileName)
            output = FileOutputStream(file)
            output.write(bytes)
            output.flush()

            Logger.i("图片保存成功: ${file.absolutePath}, 大小: ${file.length()} bytes")
            file
        } catch (e: Exception) {
            throw Exception("保存图片失败: ${e.message}", e)
        } finally {
            output?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    Logger.e("关闭输出流失败: ${e.message}")
                }
            }
            // 注意：这里不关闭 Image
        }
    }
}
