package com.evmedex.im.view.web

import android.Manifest
import com.fenlenor.android.helper.withTopActivity
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.router.Router
import com.fenlenor.util.Utils
import com.evmedex.im.view.face.AddFaceImageActivity

/**
 * 录入人脸：AddFaceImageActivity 作为工具页（isTools）打开，录入并上传后把结果交回页面
 */
suspend fun faceByAddTask(resHandler: (Boolean, String?) -> Unit) {
    withTopActivity {

        //检查打开相机权限
        val perCam = PermissionManager.coRequestAllPermissions(
                it,
                "打开相机权限",
                Manifest.permission.CAMERA
        )
        if (!perCam) {
            Utils.showMsg("获取相机权限失败")
            resHandler(false, "")
            return@withTopActivity
        }

        // The screen answers RESULT_OK with the uploaded picture's url only when the server matched
        // the face; anything else reaches the page as a failure.
        val result = Router.on(AddFaceImageActivity::class)
                .with("isTools", true)
                .coStartForResult(it)

        resHandler(result.isSuccess, result.getOrNull()?.getStringExtra("url") ?: "")
    }
}
