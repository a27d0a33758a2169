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
 * and results is left unchanged.
 */
suspend fun uploadObsWithPermission(
    activity: FragmentActivity,
    aiParams: JSONObject,
    listFileData: List<FileData>,
    isSync: Boolean,
    fg: WeakReference<WebHelper>,
    results: JSONArray,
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
        { url, error ->
            error.printStackTrace()
            Utils.showMsg("上传失败:" + error.message)
        },
    )?.also {
        // Each returned record is appended to results in list order. A null result adds nothing.
        it.forEach { (_, record) -> results.put(record) }
    }
} else {
    Utils.showMsg("请授予应用相机、录音、存储权限，以便正常使用功能")
}
