/*
 * Runs a capture action. A photo taken with the camera may be watermarked on the IO dispatcher,
 * then handed to handleWorkMarkerFile on the main thread. A video capture is passed on to
 * FileSelectHelper.videoByCamera with the same settings, and any other action reports failure to
 * callHandler with a null list.
 */
package com.evmedex.im.helper

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

suspend fun FragmentActivity.chooseWorkMarkerFileAction(
    action: String,
    flag: String,
    cameraType: String,
    workMarker: Int,
    workMarkerText: String,
    locationDesc: String,
    tipTxt: String,
    projectId: String,
    callHandler: (suspend (Boolean, List<FileData>?) -> Unit)?
) {
    when (action) {
        FileSelectHelper.ActionTag.ACTION_CAMERA -> {
            FileSelectHelper.cameraImage {
                // An empty path means no photo was taken, so the handler gets false with an empty
                // list, not the null list used for an unknown action.
                if (it.isNotEmpty()) {
                    //处理拍摄完成回调
                    lifecycleScope.launch(Dispatchers.IO) {
                        var media: String? = null
                        // Only a workMarker of 1 adds a watermark, and any other value keeps the
                        // original photo.
                        if (workMarker == 1) {
                            media = WatermarkHelper.addTextWatermark(
                                this@chooseWorkMarkerFileAction,
                                it,
                                workMarkerText,
                                locationDesc = locationDesc
                            )
                        }

                        // If watermarking returns null, the original capture path is used, so the
                        // photo is still delivered, just without the mark.
                        val res = if (workMarker == 1 && media != null) File(media) else File(it)
                        //返回结果
                        withContext(Dispatchers.Main) {
                            handleWorkMarkerFile(
                                res,
                                flag,
                                projectId,
                                callHandler
                            )
                        }
                    }
                } else {
                    lifecycleScope.launch {
                        callHandler?.invoke(false, emptyList())
                    }
                }
            }
        }

        FileSelectHelper.ActionTag.ACTION_VIDEO -> {
            FileSelectHelper.videoByCamera(
                activity = this,
                flag = flag,
                cameraType = cameraType,
                workMarker = workMarker,
                workMarkerText = workMarkerText,
                locationDesc = locationDesc,
                tipTxt = tipTxt,
                projectId = projectId,
                callHandler = callHandler
            )
        }

        else -> {
            callHandler?.invoke(false, null)
        }
    }
}
