package com.evmedex.im.view.face

import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.camera.core.ImageProxy
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ai.face.base.view.camera.CameraXBuilder
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.faceVerify.verify.FaceVerifyUtils
import com.ai.face.faceVerify.verify.ProcessCallBack
import com.ai.face.faceVerify.verify.liveness.FaceLivenessType
import com.evmedex.im.R
import com.evmedex.im.databinding.ActivityFaceVerificationBinding

/**
 * 隐藏式人脸验证：在页面中放入一个看不见的验证界面承载前置相机，用 SDK 的 1:1 比对（静默活体）
 * 与已录入的人脸特征比对，结果回调给 VerificationCallback
 */
class FaceVerificationUtils private constructor() {

    companion object {
        @Volatile
        private var instance: FaceVerificationUtils? = null

        @JvmStatic
        fun getInstance(): FaceVerificationUtils = instance ?: synchronized(this) {
            instance ?: FaceVerificationUtils().also { instance = it }
        }
    }

    private var activity: FragmentActivity? = null
    private var binding: ActivityFaceVerificationBinding? = null
    private var cameraXFragment: FaceCameraXFragment? = null
    private var faceVerifyUtils = FaceVerifyUtils()

    /**
     * 绑定页面；页面销毁时自动释放
     */
    fun init(activity: FragmentActivity, owner: LifecycleOwner) {
        this.activity = activity
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                destroy()
                if (this@FaceVerificationUtils.activity === activity) this@FaceVerificationUtils.activity = null
            }
        })
    }

    /**
     * 准备隐藏容器：验证界面以 1x1、全透明加入页面
     */
    fun prepareHiddenContainer() {
        val activity = activity ?: return
        if (binding != null) return
        val verifyBinding = ActivityFaceVerificationBinding.inflate(activity.layoutInflater)
        verifyBinding.root.alpha = 0f
        activity.addContentView(verifyBinding.root, ViewGroup.LayoutParams(1, 1))
        binding = verifyBinding
    }

    /**
     * 开始验证
     *
     * @param faceFeature 已录入的人脸特征
     */
    fun startHiddenVerification(faceFeature: String, callback: VerificationCallback) {
        val activity = activity
        if (activity == null || binding == null) {
            callback.onError("人脸验证未初始化")
            return
        }
        faceVerifyUtils = FaceVerifyUtils()
        try {
            faceVerifyUtils.setDetectorParams(
                FaceProcessBuilder.Builder(activity)
                    .setFaceFeature(faceFeature)
                    .setLivenessType(FaceLivenessType.SILENT)
                    .setProcessCallBack(object : ProcessCallBack() {
                        override fun onVerifyMatched(pass: Boolean, score: Float, threshold: Float, bitmap: Bitmap?) {
                            if (pass) callback.onSuccess(score, threshold, bitmap!!)
                            else callback.onFailed(score, threshold, bitmap!!)
                        }

                        override fun onProcessTips(code: Int) {
                            val message = tipMessage(code)
                            binding?.tipsView?.post { binding?.tipsView?.text = message }
                            callback.onTip(code, message)
                            if (code == -2 || code == -7) callback.onRetry(message)
                        }

                        override fun onTimeCountDown(currentTime: Float) {
                            callback.onProgress(currentTime)
                        }
                    }).create()
            )
        } catch (e: Exception) {
            callback.onError(e.message ?: e.toString())
            return
        }
        val cameraXBuilder = CameraXBuilder.Builder()
            .setCameraLensFacing(0)
            .setLinearZoom(0.1f)
            .setRotation(activity.windowManager.defaultDisplay.rotation)
            .create()
        val fragment = FaceCameraXFragment.newInstance(cameraXBuilder)
        fragment.setOnAnalyzerListener(object : FaceCameraXFragment.OnAnalyzeData {
            override fun analyze(image: ImageProxy) {
                faceVerifyUtils.goVerifyWithImageProxy(image, 0)
            }

            override fun cameraError(e: Exception) {
                callback.onError(e.message ?: e.toString())
            }
        })
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_camerax, fragment).commitAllowingStateLoss()
        cameraXFragment = fragment
    }

    /**
     * 重新验证
     */
    fun retryVerification() {
        faceVerifyUtils.retryVerify()
    }

    /**
     * 释放相机与验证流程，移除隐藏容器
     */
    fun destroy() {
        faceVerifyUtils.destroyProcess()
        val activity = activity
        cameraXFragment?.let {
            if (activity != null && !activity.supportFragmentManager.isDestroyed) {
                activity.supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
        cameraXFragment = null
        binding?.root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        binding = null
    }

    private fun tipMessage(code: Int): String = when (code) {
        -2 -> "验证超时"
        -3, -7 -> "未检测到人脸"
        -8 -> "离摄像头远一点"
        -9 -> "靠近摄像头"
        1 -> "请张嘴"
        2 -> "请微笑"
        3 -> "请眨眼"
        4 -> "请摇头"
        5 -> "请点头"
        20 -> "活体检测完成"
        else -> "请正对摄像头"
    }
}
