/*
 * Connects web page requests for camera, microphone and location to Android runtime permissions.
 * Each override does its work inside withTopActivitySync with the current FragmentActivity; when
 * that yields null, a fallback shows a message and denies the page. The private requestPermission
 * wraps PermissionManager.requestAllPermissions, passes the granted flag to the caller's lambda
 * and then shows a settings hint on refusal. The page's grant or deny is sent from that lambda
 * once the user has answered.
 */
package com.fenlenor.android.widget.webView.clientChain

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.Callback
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.extensions.withTopActivitySync
import com.fenlenor.util.Utils

class PermissionWebChromeClient : WebChromeClientChain() {

    /**
     * Called with the request at the end of each onPermissionRequest run that found an activity,
     * after a branch is picked, including the deny branch.
     */
    var listener: ((PermissionRequest) -> Unit)? = null

    /**
     * 是否是视频
     */
    private fun isVideo(resources: Array<out String>): Boolean {
        // True whenever video capture is requested, with or without audio.
        return resources.toList().contains(
                PermissionRequest.RESOURCE_VIDEO_CAPTURE)
    }

    /**
     * 是否只有录音权限
     */
    private fun isOnlyAudio(resources: Array<out String>): Boolean {
        return resources.toList().run {
            // Audio alone: [AUDIO] gives true, while [AUDIO, VIDEO] gives false and is handled by
            // isVideo instead.
            !contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && contains(
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        }
    }

    /**
     * 申请录音和摄像头权限
     *
     * 使用js录音/视频时回调。代表此时该js正在请求使用录音和视频权限
     *
     * @param request 进行权限申请
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        val resources = request.resources
        withTopActivitySync { activity: FragmentActivity ->
            fun handle(granted: Boolean) {
                // Grants every resource the page asked for, not a subset.
                if (granted) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
            when {
                // Requests holding neither audio nor video capture skip the permission dialog and
                // go straight to the else branch, which denies them.
                isOnlyAudio(resources) -> {
                    // 申请录音权限
                    requestPermission(activity,
                            "请授予录音权限，以便正常使用录音功能",
                            arrayOf(Manifest.permission.RECORD_AUDIO)) {
                        handle(it)
                    }
                }
                isVideo(resources) -> {
                    // 申请录音和摄像头权限
                    requestPermission(activity,
                            "请授予录音和相机权限，以便正常使用视频功能",
                            arrayOf(
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.CAMERA,
                            )) {
                        handle(it)
                    }
                }
                else -> request.deny()
            }
            listener?.invoke(request)
            // Returning the activity keeps the block's result non-null; the ?: fallback below
            // handles the null result.
            activity
        } ?: run {
            Utils.showMsg("获取权限失败")
            request.deny()
        }
    }

    /**
     * 请求权限
     * @param msg 描述信息
     * @param permissions： 请求权限
     * @param request：回调
     */
    private fun requestPermission(
            activity: FragmentActivity,
            msg: CharSequence,
            permissions: Array<String>,
            request: (Boolean) -> Unit,
    ) {
        // The array is spread as varargs so every listed permission is requested together.
        PermissionManager.requestAllPermissions(activity, msg, *permissions, callback = object : Callback<Boolean> {
            override fun invoke(granted: Boolean) {
                // The caller's lambda runs first, so the page gets its answer before the refusal
                // toast appears.
                request.invoke(granted)
                //非立马事件，然后回调该值
                if (!granted) {
                    Utils.showMsg("获取权限失败,请前往设置手动授权")
                }
            }
        })
    }

    /**
     * 跳转到该应用的系统设置界面
     *
     * @return スマートフォン設定「アプリ設定」intent
     */
    fun getLaunchAppDetailsSettingsIntent(pkgName: String): Intent {
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$pkgName")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    /**
     * 申请前置条件定位权限
     * 使用js地理位置的时候，一般会请求权限
     */
    override fun onGeolocationPermissionsShowPrompt(
            origin: String, callback: GeolocationPermissions.Callback,
    ) {
        withTopActivitySync { activity: FragmentActivity ->
            requestPermission(
                    activity, "请授予定位权限，以便正常使用定位功能", arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            )) {
                // The last argument false means the answer is not retained, so the page's origin
                // is asked again next time.
                callback.invoke(origin, it, false)
            }
            activity
        } ?: run {
            Utils.showMsg("获取权限失败")
            callback.invoke(origin, false, false)
        }
        // Runs after the request has been started or refused, whether or not an activity was
        // found.
        super.onGeolocationPermissionsShowPrompt(origin, callback)
    }
}
