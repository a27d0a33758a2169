package com.fenlenor.android.widget.webview.clientChain

import android.Manifest
import android.webkit.PermissionRequest
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.helper.withTopActivity2
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.util.Utils

class PermissionWebChromeClient : WebChromeClientChain() {

    private fun isVideo(resources: Array<String>): Boolean {
        //是否有视频权限申请
        return resources.toList().contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
    }

    private fun isOnlyAudio(resources: Array<String>): Boolean {
        //是否只申请音频
        val resourceList = resources.toList()
        return !resourceList.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                resourceList.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val resources = request.resources

        val permissionAction:(activity: FragmentActivity)->FragmentActivity = { activity ->
            when {
                isOnlyAudio(resources) -> {//只申请录音权限
                    requestPermission(activity, request, Manifest.permission.RECORD_AUDIO)
                }
                isVideo(resources) -> {//申请摄像头和录音权限
                    requestPermission(activity, request, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                }
            }
            activity
        }
        withTopActivity2 {
            permissionAction(it)
        } ?: Utils.showMsg("获取权限失败")

    }


    private fun requestPermission(
        activity: FragmentActivity,
        request: PermissionRequest,
        vararg permis: String
    ) {
        PermissionManager.requestAllPermissions(
            activity,
            "需要打开相机和麦克风权限",
            *permis
        ) {
            if (it) {
                request.grant(request.resources)
            } else {
                request.deny()
            }
        }
    }


}
