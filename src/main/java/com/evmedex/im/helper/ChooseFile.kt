/*
 * Routes a file-pick request by action string to camera, album or system chooser, forwarding flag,
 * project and callback.
 */
package com.evmedex.im.helper

import androidx.fragment.app.FragmentActivity

suspend fun FragmentActivity.chooseFile(
    action: String, flagType: String, cameraType: String, projectId: String, callHandler: (suspend (Boolean, List<FileData>?) -> Unit)?, fileType: Int, count: Int
): Any? {
    return if (FileSelectHelper.ActionTag.ACTION_CAMERA == action) {
        FileSelectHelper.chooseByCamera(this, flagType, cameraType, projectId, callHandler)
        // Camera and system branches return Unit; only the album branch returns a helper value.
        Unit
    } else if (FileSelectHelper.ActionTag.ACTION_ALBUM == action) {
        FileSelectHelper.chooseAlbum(this, fileType, count, flagType, projectId, callHandler)
    } else {
        val typeStr = when (fileType) {
            1 -> "image/*"
            2 -> "video/*"
            else -> "*/*"
        }
        FileSelectHelper.chooseFileBySys(this, count, typeStr, flagType, projectId, callHandler)
        Unit
    }
}
