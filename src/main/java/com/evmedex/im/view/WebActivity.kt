/*
 * Hosts a single web fragment built from intent extras and, on customized phones, gates return
 * from the background with a face check. showFragment turns the url, title and optional safeArea
 * extras into a RouteNav.Web route. onResume compares the time since backgrounding with
 * SP.faceTimeOut() and, once it is exceeded, calls faceVerification, which asks AppRepository for
 * a decision and branches on its type. Only the "pass" type with a stored face feature reaches
 * startHiddenFaceVerification, whose callbacks drive toasts, dialogs and the SP flags. The
 * isFaceVerification flag, shared by all of these, stops onResume from starting a second check
 * while one is pending.
 */
package com.evmedex.im.view

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.fenlenor.android.fragment.SingleFragmentAppCompatActivity
import com.fenlenor.android.manager.PermissionManager
import com.luck.picture.lib.utils.ToastUtils
import com.evmedex.im.RouteNav
import com.evmedex.im.helper.overridePendingTransitionCompat
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.dialog.AlertDialog
import com.evmedex.im.view.face.AddFaceImageActivity
import com.evmedex.im.view.face.FaceVerificationUtils
import com.evmedex.im.view.face.VerificationCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebActivity : SingleFragmentAppCompatActivity() {

    /**
     * Set true before a check starts and while a failure dialog is open; reset on success, on
     * error, on any dialog button, or when the server type matches no branch.
     */
    private var isFaceVerification = false

    /**
     * Assigned only in the "pass" branch of faceVerification, so finish checks isInitialized
     * before destroying it.
     */
    lateinit var faceVerificationUtils: FaceVerificationUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransitionCompat(0)
    }

    override fun showFragment(intent: Intent): Boolean {
        // An activity that was only brought to the front returns false without pushing a new
        // route.
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            return false
        }
        val url = intent.getStringExtra("url") ?: ""
        val title = intent.getStringExtra("title") ?: ""
        // Null means the extra was absent, so nav.safeArea is called only when the caller set it
        // explicitly.
        val safeArea = if (intent.hasExtra("safeArea")){
            intent.getBooleanExtra("safeArea",false)
        }else{
            null
        }

        // A missing url extra becomes "" above, so it also ends here and no route is shown.
        if (url.isBlank()){
            return false
        }
        val nav = RouteNav.Web.with(url).title(title)
        if (safeArea != null){
            nav.safeArea(safeArea)
        }
        fragmentNavigation.show(nav.toRoute())
        return true
    }

    override fun onResume() {
        super.onResume()
        // 只在以下情况才进行人脸一体运营验证：
        // 1. 不在验证流程中
        // 2. 启用了人脸一体运营功能
        // 3. 应用在后台
        // 4. 距离进入后台的时间已超过人脸验证间隔
        if (!isFaceVerification && SP.isCustomizedPhone() && SP.appIsBack()) {
            // Both sides are milliseconds: with faceTimeOut 60000 and the app backgrounded 10000
            // ms ago, 10000 < 60000 and no check runs; at 60000 ms or more it starts, and a stored
            // timeout of 0 makes every backgrounded resume check.
            if (System.currentTimeMillis() - SP.lastBackTime() >= SP.faceTimeOut()) {
                // Set before the asynchronous request so another onResume during the network call
                // does not start a second verification.
                isFaceVerification = true
                faceVerification()
            }
        }
    }

    private fun faceVerification(){
        lifecycleScope.launch {
            val result = AppRepository.facialRecognition(SP.workCode())
            // A null result or data shows the server message or a fallback, waits 2 seconds so the
            // toast is visible, then closes every activity in this task affinity.
            if (result == null || result.data == null) {
                val msg = result?.msg ?: "系统异常，请稍后重试。"
                ToastUtils.showToast(this@WebActivity, msg)
                delay(2000)
                finishAffinity()
                return@launch
            }
            if (!result.data.msg.isNullOrEmpty()) {
                ToastUtils.showToast(this@WebActivity, result.data.msg)
            }
            // Missing login result or token is stored as an empty string, and a missing check
            // interval as 0, which feeds the comparison in onResume.
            SP.putValue("lastUser_token", result.data.loginResult?.accessToken ?: "")
            SP.putValue("faceTimeOut", result.data.facialRecognitionCheckInterval?.toLong() ?: 0L)
            
            // Types other than the five listed only clear isFaceVerification, so a later resume
            // can try again.
            when(result.data.type){
                "unpass" ->{
                    // "unpass" discards the token saved just above before closing.
                    SP.putValue("lastUser_token", "")
                    delay(2000)
                    finishAffinity()
                }
                "sign" ->{
                    // Camera granted starts face enrollment; denied shows a settings hint; either
                    // way finishAffinity runs afterwards.
                    if (PermissionManager.coRequestAllPermissions(this@WebActivity
                            , "安逸途需采集人脸信息进行登录验证,请开启相机权限."
                            , *arrayOf(Manifest.permission.CAMERA))){
                        startActivity(Intent(this@WebActivity, AddFaceImageActivity::class.java))
                    } else {
                        withContext(Dispatchers.Main) {
                            ToastUtils.showToast(this@WebActivity, "安逸途需采集人脸信息进行登录验证,请前往设置开启相机权限.")
                        }
                    }
                    finishAffinity()
                }
                "signAndThrow" ->{
                    // "signAndThrow" is handled exactly like "sign".
                    if (PermissionManager.coRequestAllPermissions(this@WebActivity
                            , "安逸途需采集人脸信息进行登录验证,请开启相机权限."
                            , *arrayOf(Manifest.permission.CAMERA))){
                        startActivity(Intent(this@WebActivity, AddFaceImageActivity::class.java))
                    } else {
                        withContext(Dispatchers.Main) {
                            ToastUtils.showToast(this@WebActivity, "安逸途需采集人脸信息进行登录验证,请前往设置开启相机权限.")
                        }
                    }
                    finishAffinity()
                }
                "pass" ->{
                    // Without a stored face feature there is no reference to compare against, so
                    // this takes the enrollment path and returns before any hidden verification.
                    if (SP.faceFeature().isEmpty()){
                        if (PermissionManager.coRequestAllPermissions(this@WebActivity
                                , "安逸途需采集人脸信息进行登录验证,请开启相机权限."
                                , *arrayOf(Manifest.permission.CAMERA))){
                            startActivity(Intent(this@WebActivity, AddFaceImageActivity::class.java))
                        } else {
                            withContext(Dispatchers.Main) {
                                ToastUtils.showToast(this@WebActivity, "安逸途需采集人脸信息进行登录验证,请前往设置开启相机权限.")
                            }
                        }
                        finishAffinity()
                        return@launch
                    }
                    // 首次使用时初始化
                    if (!::faceVerificationUtils.isInitialized) {
                        faceVerificationUtils = FaceVerificationUtils.getInstance()
                        faceVerificationUtils.init(this@WebActivity, this@WebActivity)

                    }
                    // 准备隐藏容器
                    faceVerificationUtils.prepareHiddenContainer()
                    // Runs in its own coroutine, so this branch ends as soon as the launch is
                    // queued.
                    startHiddenFaceVerification()
                }
                "wait" ->{
                    // "wait" only closes the task after the 2-second delay.
                    delay(2000)
                    finishAffinity()
                }
                else -> isFaceVerification = false
            }
        }
    }


    /**
     * 启动隐藏式人脸验证
     */
    private fun startHiddenFaceVerification() {
        // Captured because inside the anonymous callback object "this" refers to the callback, not
        // the activity.
        val activity = this@WebActivity
        lifecycleScope.launch {
            val hasCameraPermission = PermissionManager.coRequestAllPermissions(
                activity,
                "请授予相机权限，以便安逸途登录。",
                *arrayOf(Manifest.permission.CAMERA)
            )
            if (hasCameraPermission) {
                // The stored face feature is the reference image the hidden check compares the
                // camera frame against.
                val base64Image = SP.faceFeature()
                faceVerificationUtils.startHiddenVerification(base64Image, object : VerificationCallback {
                    override fun onSuccess(similarity: Float, livenessScore: Float, faceBitmap: Bitmap) {
                        // Every callback posts its work with runOnUiThread, so flag changes,
                        // toasts and dialogs run on the main thread whatever thread invokes them.
                        activity.runOnUiThread {
                            isFaceVerification = false
                            // Clearing app_isBack makes SP.appIsBack() false, so onResume skips
                            // checks until that flag is set true again.
                            SP.putValue("app_isBack",false)
                            ToastUtils.showToast(activity, "验证成功！")
                            activity.faceVerificationUtils.destroy()
                        }
                    }
                    
                    override fun onFailed(similarity: Float, livenessScore: Float, faceBitmap: Bitmap) {
                        activity.runOnUiThread {
                            // Kept true while the dialog is open so a resume behind it does not
                            // launch another check.
                            isFaceVerification = true
                            AlertDialog.Builder()
                                .title("验证失败")
                                .message("验证不通过！")
                                .cancelButton("取消"){
                                    isFaceVerification = false
                                    // Setting app_isBack true means the next resume is checked
                                    // again once the timeout has passed.
                                    SP.putValue("app_isBack",true)
                                    activity.finishAffinity()
                                }
                                .okButton("重试"){
                                    isFaceVerification = false
                                    activity.faceVerificationUtils.retryVerification()
                                }
                                .build(activity)
                                .show()
                        }
                    }
                    
                    override fun onRetry(msg: String) {
                        activity.runOnUiThread {
                            isFaceVerification = true
                            AlertDialog.Builder()
                                .title("验证失败")
                                .message(msg)
                                .cancelButton("退出"){
                                    // Unlike the cancel button in onFailed, this exit leaves
                                    // app_isBack unchanged.
                                    isFaceVerification = false
                                    activity.finishAffinity()
                                }
                                .okButton("重试"){
                                    isFaceVerification = false
                                    activity.faceVerificationUtils.retryVerification()
                                }
                                .build(activity)
                                .show()
                        }
                    }
                    
                    override fun onError(errorMsg: String) {
                        activity.runOnUiThread {
                            // Clears the same flags as success but shows the error text and does
                            // not destroy the utility.
                            isFaceVerification = false
                            SP.putValue("app_isBack",false)
                            ToastUtils.showToast(activity, errorMsg)
                        }
                    }
                    
                    // Progress updates and tips are ignored.
                    override fun onProgress(progress: Float) {
                    }
                    
                    override fun onTip(tipCode: Int, message: String) {
                    }
                })
            } else {
                // A denied camera permission ends the session with a hint instead of skipping the
                // check.
                ToastUtils.showToast(activity, "请授予相机权限，以便安逸途登录。")
                activity.finishAffinity()
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransitionCompat(1)
        // Destroy runs only on customized phones and only after the utility was created in the
        // "pass" branch.
        if (SP.isCustomizedPhone()){
            if (::faceVerificationUtils.isInitialized){
                faceVerificationUtils.destroy()
            }
        }
        
    }
}
