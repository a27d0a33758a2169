/*
 * Shows the camera permission toast, then overwrites the stored "lastUser_token" with an empty
 * string.
 */
package com.evmedex.im.view

import com.evmedex.im.model.SP

fun showCameraPermissionHint(activity: LoginActivity) {
    activity.showToast("安逸途需采集人脸信息进行登录验证,请前往设置开启相机权限.")
    SP.putValue("lastUser_token", "")
}
