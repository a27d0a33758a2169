package com.evmedex.im.view.web

import androidx.fragment.app.FragmentActivity
import com.fenlenor.util.Utils
import com.evmedex.im.helper.FileData
import com.evmedex.im.helper.FileUploadHelper
import com.evmedex.im.helper.requestAllMediaPermission
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * The permission request runs before any upload starts. If it is denied, only a message is shown
 * and l is left unchanged.
 */
suspend fun uploadObsWithPermission(
    activity: FragmentActivity,
    aiParams: JSONObject,
    listFileData: List<FileData>,
    isSync: Boolean,
    fg: WeakReference<WebHelper>,
    l: JSONArray,
) = if (activity.requestAllMediaPermission()) {
    FileUploadHelper.uploadObs(
        aiParams,
        activity,
        listFileData,
        true,
        obsProgressReporter(
            isSync,
            fg,
        ),
        { url, data ->
            data.printStackTrace()
            Utils.showMsg("上传失败:" + data.message)
        },
    )?.also {
        // Each returned URL is appended to l in list order. A null result adds nothing.
        it.forEach { (_, url) -> l.put(url) }
    }
} else {
    Utils.showMsg("请授予应用相机、录音、存储权限，以便正常使用功能")
}
