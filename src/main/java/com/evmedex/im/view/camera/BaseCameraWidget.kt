/*
 * Drives a CameraX camera for a screen: it binds a preview and use cases chosen by the subclass to
 * an activity lifecycle, and reports camera state as events through the delegated EventDispatcher.
 * initCamera does nothing until cameraPreview is set. On the first call it gets the
 * ProcessCameraProvider asynchronously, picks a front or back selector with fallback, and then
 * bindCamera unbinds everything and binds a fresh UseCaseGroup. Use cases are created lazily and
 * cached in one string-keyed map, so rebinds reuse the same instances. Capture callbacks and frame
 * analysis share one single-thread executor, and the mutex lets only one analysis frame be
 * processed at a time.
 */
package com.evmedex.im.view.camera

import android.graphics.Bitmap
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.VideoCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.fenlenor.android.mvi.event.EventDispatcher
import com.fenlenor.android.mvi.event.EventDispatcherImpl
import com.fenlenor.android.mvi.event.toFlow
import com.fenlenor.coroutines.safeOffer
import com.fenlenor.image.ImageConvert
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.PhoneUtil
import com.fenlenor.util.Utils
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Events are built as CameraViewEvent values and cast to E before posting, so E is the type
 * listeners receive.
 */
open class BaseCameraWidget<E : CameraViewEvent>(var lifecycleScope: LifecycleCoroutineScope) : EventDispatcher<E> by EventDispatcherImpl() {

    protected lateinit var cameraProvider: ProcessCameraProvider

    protected var camera: Camera? = null

    /**
     * Set only after a successful bind; it gates tap-to-focus, and while it is true the touch
     * listener consumes every touch.
     */
    internal var isOpenCamera = false

    var isVideoRecording = false//是否正在录制

    /**
     * Held for the whole processing of each analysis frame, including its trailing delay.
     */
    internal val mutex = Mutex()

    /**
     * Cache of use case instances keyed by the USE_CASE_* constants; each getX method creates its
     * entry on first use.
     */
    private val useCases = HashMap<String, UseCase>()

    /**
     * Shut down by the ON_DESTROY observer that initCamera registers on the activity.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    protected lateinit var cameraPreview: PreviewView

    /**
     * Screen width by height, used as the target resolution of all four use cases; a 1080x2400
     * screen requests Size(1080, 2400).
     */
    private val resolution: Size by lazy {
        Size(PhoneUtil.screenWidth(), PhoneUtil.screenHeight())
    }

    /**
     * Loading stays visible until the save or error callback runs on the executor; on success
     * listeners get the saved Uri in TakePictureEnd.
     */
    protected fun takePicture(outputFileOptions: ImageCapture.OutputFileOptions) {
        showLoading()
        getImageCapture().takePicture(outputFileOptions, executor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                hideLoading()
                postEvent(CameraViewEvent.TakePictureEnd(outputFileResults.savedUri) as E)
            }

            override fun onError(exception: ImageCaptureException) {
                hideLoading()
                Utils.showMsg(exception.message?.takeIf { it.isNotEmpty() } ?: "拍摄失败")
            }
        })
    }

    /**
     * The flag is raised before recording starts; both callbacks lower it and hide loading, and a
     * successful save posts StopVideo with the file's Uri.
     */
    protected fun startVideo(outputFileOptions: VideoCapture.OutputFileOptions) {
        isVideoRecording = true
        getVideoCapture().startRecording(outputFileOptions, executor, object : VideoCapture.OnVideoSavedCallback {
            override fun onVideoSaved(outputFileResults: VideoCapture.OutputFileResults) {
                hideLoading()
                isVideoRecording = false
                postEvent(CameraViewEvent.StopVideo(outputFileResults.savedUri) as E)
            }

            override fun onError(videoCaptureError: Int, message: String, cause: Throwable?) {
                hideLoading()
                isVideoRecording = false
                videoFailure(message.takeIf { it.isNotEmpty() } ?: "录制失败")
            }
        })
    }

    /**
     * Does nothing unless recording; the loading shown here is hidden later by the save or error
     * callback of startVideo.
     */
    fun stopVideo() {
        if (isVideoRecording) {
            showLoading()
            isVideoRecording = false
            try {
                getVideoCapture().stopRecording()
            } catch (e: Throwable) {
                e.printStackTrace()
                videoFailure("")
            }
        }
    }

    /**
     * Unlike stopVideo it does not check the flag, and it posts RefreshVideo right after
     * stopRecording, before the save callback of startVideo posts its own StopVideo.
     */
    fun refreshVideo() {
        showLoading()
        isVideoRecording = false
        try {
            getVideoCapture().stopRecording()
            postEvent(CameraViewEvent.RefreshVideo as E)
        } catch (e: Throwable) {
            e.printStackTrace()
            videoFailure("")
        }
    }

    /**
     * Posts StopVideo with no Uri, so listeners see the end of recording even when nothing was
     * saved.
     */
    private fun videoFailure(msg: String = "录制失败") {
        postEvent(CameraViewEvent.StopVideo() as E)
        Utils.showMsg(msg)
        hideLoading()
    }

    /**
     * "FRONT" prefers the front camera and falls back to the back one; any other value, null
     * included, does the reverse. Returns null when neither exists or the provider is not yet set.
     */
    protected open fun getCameraSelector(type: String?): CameraSelector? {
        return if (type == "FRONT") {
            when {
                hasFrontCamera() -> CameraSelector.DEFAULT_FRONT_CAMERA
                hasBackCamera() -> CameraSelector.DEFAULT_BACK_CAMERA
                else -> null
            }
        } else {
            when {
                hasBackCamera() -> CameraSelector.DEFAULT_BACK_CAMERA
                hasFrontCamera() -> CameraSelector.DEFAULT_FRONT_CAMERA
                else -> null
            }
        }
    }


    protected fun hasBackCamera(): Boolean {
        return withProvider { it.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) } ?: false
    }

    protected fun hasFrontCamera(): Boolean {
        return withProvider { it.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) } ?: false
    }


    /**
     * Returns null before the provider is assigned, which makes hasBackCamera and hasFrontCamera
     * report false then.
     */
    protected fun <R> withProvider(block: (ProcessCameraProvider) -> R): R? {
        return if (this::cameraProvider.isInitialized) {
            block.invoke(cameraProvider)
        } else {
            null
        }
    }

    protected fun <R> withPreviewView(block: (PreviewView) -> R): R? {
        return if (this::cameraPreview.isInitialized) {
            block.invoke(cameraPreview)
        } else {
            null
        }
    }

    /**
     * Null until getVideoCapture has created and cached the VideoCapture.
     */
    protected fun <R> withVideoControl(block: (VideoCapture) -> R): R? {
        return (useCases[USE_CASE_VIDEO_CAPTURE]as? VideoCapture)?.run {
            block(this)
        }
    }

    /**
     * The try only covers the synchronous part; on first use the listener body runs later on the
     * main thread, when the provider future completes.
     */
    fun initCamera(activity: AppCompatActivity, cameraType: String?) {
        try {
            withPreviewView { pv ->
                val instance = ProcessCameraProvider.getInstance(activity)
                if (this::cameraProvider.isInitialized) {
                    getCameraSelector(cameraType)?.let { bindCamera(activity, pv, it) } ?: Utils.showMsg("无可用摄像头")
                } else {
                    activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_DESTROY) executor.shutdown()
                    })
                    instance.addListener({
                        cameraProvider = instance.get()
                        getCameraSelector(cameraType)?.let {
                            bindCamera(activity, pv, it)
                        } ?: Utils.showMsg("无可用摄像头")
                    }, ContextCompat.getMainExecutor(activity))
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Utils.showMsg("摄像头初始化失败")
        }

    }

    /**
     * unbindAll runs first so the cached use cases can be bound again, for example with another
     * selector. The surface provider is attached after binding, and the preview is focused on its
     * centre before CameraReady is posted.
     */
    private fun bindCamera(lifecycle: LifecycleOwner, preView: PreviewView, cameraSelector: CameraSelector) {
        try {
            withProvider {
                val preview = getPreview()
                cameraProvider.unbindAll()
                val builder = UseCaseGroup.Builder().addUseCase(preview)
                addUseCase(builder)
                val useCaseGroup = builder.build()
                camera = cameraProvider.bindToLifecycle(lifecycle, cameraSelector, useCaseGroup)
                preview.setSurfaceProvider(preView.surfaceProvider)
                preView.postFocusMeteringAction()
                isOpenCamera = true
                postEvent(CameraViewEvent.CameraReady as E)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Utils.showMsg("摄像头初始化失败")
        }

    }

    /**
     * The default group holds the preview plus image analysis; subclasses override this to add
     * capture or video use cases.
     */
    protected open fun addUseCase(builder: UseCaseGroup.Builder) {
        builder.addUseCase(getImageAnalysis())
    }

    /**
     * Meters the view centre; a 1080x1920 view gives a point at (540, 960).
     */
    private fun PreviewView.postFocusMeteringAction() {
        val point = this.meteringPointFactory.createPoint(this.width / 2f, this.height / 2f)
        postEvent(CameraViewEvent.FocusMeteringAction(point) as E)
    }

    /**
     * Adds pinch-to-zoom and tap-to-focus to the preview; both report their result as events.
     */
    protected fun PreviewView.installTouchGestures() {
        val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener(){
            private var currentZoomRatio = 1f
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                // Each pinch starts from the camera's current zoom, so scaling is relative to it.
                currentZoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?:1f
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // From 2.0 with scaleFactor 1.5 the request is 3.0, which is then clamped to the
                // camera's range; with no camera both bounds are 1f, so the ratio stays at 1.
                val newZoomRatio = (currentZoomRatio * detector.scaleFactor).coerceIn(
                    camera?.cameraInfo?.zoomState?.value?.minZoomRatio?:1f,
                    camera?.cameraInfo?.zoomState?.value?.maxZoomRatio?:1f
                )
                camera?.cameraControl?.run {
                    setZoomRatio(newZoomRatio)
                }
                currentZoomRatio = newZoomRatio
                postEvent(CameraViewEvent.ZoomAction(newZoomRatio) as E)
                return true
            }
        })

        val gestureDetector =  GestureDetector(context,object : GestureDetector.SimpleOnGestureListener(){
            // Returning true on down lets the detector go on to report the single tap.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (isOpenCamera) {
                    val point = this@installTouchGestures.meteringPointFactory.createPoint(e.x, e.y)
                    postEvent(CameraViewEvent.FocusMeteringAction(point) as E)
                }
                return true
            }
        })

        // The listener is installed inside a flow producer and removed by awaitClose when
        // collection of that flow ends.
        postEvent {
            setOnTouchListener{_,motionEvent->
                val isScale = scaleDetector.onTouchEvent(motionEvent)
                val gesture = gestureDetector.onTouchEvent(motionEvent)
                isScale||gesture||isOpenCamera
            }
            awaitClose {
                setOnTouchListener(null)
            }
        }
    }

    protected fun getPreview(): Preview {
        // Each of these getters returns the cached instance or builds one at the screen resolution
        // and stores it.
        return (useCases[USE_CASE_PREVIEW] as? Preview) ?: Preview.Builder().setTargetResolution(resolution).build().also {
                useCases[USE_CASE_PREVIEW] = it
            }
    }

    protected fun getImageCapture(): ImageCapture {
        return (useCases[USE_CASE_IMAGE_CAPTURE] as? ImageCapture) ?: ImageCapture.Builder().setTargetResolution(resolution).build().also {
                useCases[USE_CASE_IMAGE_CAPTURE] = it
            }
    }

    protected fun getVideoCapture(): VideoCapture {
        return (useCases[USE_CASE_VIDEO_CAPTURE] as? VideoCapture) ?: VideoCapture.Builder().setTargetResolution(resolution).build().also {
                useCases[USE_CASE_VIDEO_CAPTURE] = it
            }
    }

    protected fun getImageAnalysis(): ImageAnalysis {
        // Keeps only the newest frame while earlier ones are still being handled.
        return (useCases[USE_CASE_IMAGE_ANALYSIS] as? ImageAnalysis) ?: ImageAnalysis.Builder().setTargetResolution(resolution)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build().also {
                it.setAnalyzer(
                    executor
                ) { imageProxy ->
                    lifecycleScope.launch(Dispatchers.IO) {
                        mutex.withLock {//Nv21需要加锁
                            try {
                                val imageWidth = imageProxy.cropRect.width()
                                val imageHeight = imageProxy.cropRect.height()
                                val nv21Bytes = com.evmedex.im.helper.Utils.yuv420ToNv21(imageProxy)
                                onAnalyzer(imageWidth, imageHeight, nv21Bytes)
                                delay(100)
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                            // Closed after processing whether or not it failed, because the proxy
                            // stays open until this call.
                            imageProxy.close()
                        }
                    }
                }
                useCases[USE_CASE_IMAGE_ANALYSIS] = it
            }
    }

    /**
     * Hook for subclasses; gets the crop size and NV21 bytes of one frame while the mutex is held.
     */
    protected open suspend fun onAnalyzer(imageWidth: Int, imageHeight: Int, nv21Bytes: ByteArray){}

    /**
     * Use the bitmap only inside block, because Utils.recycle runs on it as soon as block returns.
     */
    protected suspend fun nv21ToBitmap(width: Int, height: Int, nv21Bytes: ByteArray, block: suspend (Bitmap) -> Unit): Bitmap {
        val newBmp = ImageConvert.nv21ToBitmap(ContextHolder.get(), nv21Bytes, width, height)
        block(newBmp)
        Utils.recycle(newBmp)
        return newBmp
    }

    /**
     * Wraps one event in a flow that offers it and stays open, then hands that flow to the
     * dispatcher.
     */
    private fun postEvent(event: E) = toFlow<E> {
        safeOffer(event)
        awaitClose { }
    }.dispatchEventToProcessor()

    /**
     * Variant for producers that keep emitting or hold a resource until the flow closes, such as
     * the touch listener.
     */
    private fun postEvent(block: suspend ProducerScope<E>.() -> Unit) = toFlow(block).dispatchEventToProcessor()

    /**
     * Hooks for subclasses; by default no loading indicator is shown or hidden.
     */
    protected open fun showLoading(){}

    protected open fun hideLoading(){}

    companion object {
        private const val USE_CASE_PREVIEW = "preview"
        private const val USE_CASE_IMAGE_CAPTURE = "imageCapture"
        private const val USE_CASE_VIDEO_CAPTURE = "videoCapture"
        private const val USE_CASE_IMAGE_ANALYSIS = "imageAnalysis"

        var onAnalyzer:(suspend (Bitmap, ()->Unit)->Unit)? = null
    }
}
