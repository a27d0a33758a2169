package com.evmedex.im.view.web

import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.face.CameraCaptureHelper
import com.evmedex.im.view.face.FaceLoading

/**
 * 人脸监测：前置摄像头拍一张照片，上传到人脸比对，把照片地址交回页面
 */
suspend fun faceByMonitorTask(
        manager: NewJsBridgePluginManager,
        resHandler: (Boolean, String?) -> Unit
) {
    val activity = manager.owner.requireActivity()
    val loading = FaceLoading.Builder(activity).setMessage("人脸检测中...").show()
    val helper = CameraCaptureHelper(activity, manager.owner.lifecycleScope)
    try {
        when (val result = helper.capturePhoto()) {
            is CameraCaptureHelper.CaptureResult.Success -> {
                val url = manager.uploadFileByOkhttp(
                        result.file.name,
                        AppRepository.faceParams(SP.name(), SP.workCode()),
                        result.file.path
                )
                // An empty url means the upload failed.
                resHandler(url.isNotEmpty(), url)
            }

            is CameraCaptureHelper.CaptureResult.Error -> resHandler(false, result.message)
        }
    } finally {
        // The photo is only needed for the upload.
        helper.cleanup()
        loading?.safeDestroy()
    }
}
