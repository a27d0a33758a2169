/*
 * Asks for camera permission on the top activity, then registers the face analyzer on the bridge
 * manager and opens FaceActivity for a result. resHandler gets the outcome as a boolean and again
 * as that boolean's text.
 */
package com.evmedex.im.view.web

import android.Manifest
import com.fenlenor.android.helper.withTopActivity
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.router.Router
import com.fenlenor.util.Utils
import com.evmedex.im.view.camera.face.FaceActivity

suspend fun getImageFrame(
        manager: NewJsBridgePluginManager,
        resHandler: (Boolean, String) -> Unit
) {
    withTopActivity {

        //检查打开相机权限
        val perCam = PermissionManager.coRequestAllPermissions(
                it,
                "打开相机权限",
                *arrayOf(
                        Manifest.permission.CAMERA
                )
        )
        // A denied permission ends here with (false, "false"), so FaceActivity is never opened and
        // no analyzer is registered.
        if (!perCam) {
            Utils.showMsg("获取相机权限失败")
            resHandler(false, "false")
            return@withTopActivity
        }

        //注册 FaceAnalyzer
        manager.registerAnalyzer()

        val result = Router.on(FaceActivity::class)
                .with("time", "60")
                .with("isImage", false)
                .coStartForResult(it)

        resHandler(result.isSuccess, result.isSuccess.toString())
    }
}
