package com.evmedex.im.view.face

import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.ai.face.base.view.camera.CameraXBuilder
import com.evmedex.im.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 人脸相机：CameraX 预览，并把每一帧交给分析回调（回调返回后帧被关闭）
 */
class FaceCameraXFragment : Fragment() {

    interface OnAnalyzeData {
        fun analyze(image: ImageProxy)

        /** 相机启动失败（相机被占用或不可用）；默认不处理 */
        fun cameraError(e: Exception) {}
    }

    private var analyzeData: OnAnalyzeData? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private val analyzeExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    companion object {
        @JvmStatic
        fun newInstance(builder: CameraXBuilder): FaceCameraXFragment = FaceCameraXFragment().apply {
            arguments = Bundle().apply { putSerializable("cameraXBuilder", builder) }
        }
    }

    fun setOnAnalyzerListener(listener: OnAnalyzeData) {
        analyzeData = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.face_camerax_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val builder = arguments?.getSerializable("cameraXBuilder") as? CameraXBuilder ?: CameraXBuilder.Builder().create()
        val previewView: PreviewView = view.findViewById(R.id.previewView)!!
        val future = ProcessCameraProvider.getInstance(requireContext())
        future.addListener({
            try {
                val provider = future.get()
                cameraProvider = provider
                val preview = Preview.Builder().setTargetRotation(builder.rotation).build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val analysis = ImageAnalysis.Builder()
                    .setTargetRotation(builder.rotation)
                    .setTargetResolution(if (builder.isCameraSizeHigh) Size(720, 1280) else Size(480, 640))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analyzeExecutor) { image ->
                    try {
                        analyzeData?.analyze(image)
                    } finally {
                        image.close()
                    }
                }
                val selector = if (builder.cameraLensFacing == 0) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                provider.unbindAll()
                provider.bindToLifecycle(viewLifecycleOwner, selector, preview, analysis)
                    .cameraControl.setLinearZoom(builder.linearZoom)
            } catch (e: Exception) {
                Log.e("FaceCameraX", "camera start failed: $e")
                analyzeData?.cameraError(e)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    override fun onDestroyView() {
        cameraProvider?.unbindAll()
        super.onDestroyView()
    }

    override fun onDestroy() {
        analyzeExecutor.shutdown()
        super.onDestroy()
    }
}
