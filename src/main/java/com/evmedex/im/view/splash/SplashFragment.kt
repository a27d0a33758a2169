/*
 * Shows a full-screen splash image, waits for the view model's state to report that every startup
 * task is done, then decides where the user goes next. On customized phones with a stored work
 * code it runs a facial recognition check through the repository and stores the returned token and
 * check interval. It then branches on the result type: face capture, the home web container, or
 * closing the app after a delay. Other devices go to login or straight to the web container,
 * depending on whether a user token is stored. An upgrade effect shows a dialog, and cancelling
 * that dialog reports back to the view model so startup can continue.
 */
package com.evmedex.im.view.splash

import android.Manifest
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.android.mvi.BaseMviFragment
import com.fenlenor.android.mvi.Effect
import com.luck.picture.lib.utils.ToastUtils
import com.evmedex.im.Constants
import com.evmedex.im.R
import com.evmedex.im.RouteNav
import com.evmedex.im.model.SP
import com.evmedex.im.model.network.AppUpgrade
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.LoginActivity
import com.evmedex.im.view.dialog.appUpgrade.AppUpgradeContract
import com.evmedex.im.view.dialog.appUpgrade.AppUpgradeDialog
import com.evmedex.im.view.face.AddFaceImageActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout

/**
 * 闪屏
 */
class SplashFragment : BaseMviFragment<SplashContract.SplashState, SplashViewModel>() {

    /**
     * Scoped to this fragment; its states reach renderViewState and its one-off effects reach
     * renderViewEffect.
     */
    override val viewModel: SplashViewModel by viewModels()

    /**
     * Assigned only inside createView, which is why onDestroy checks isInitialized before touching
     * it.
     */
    private lateinit var imageView: ImageView

    /**
     * Builds the layout in code with the Anko DSL: one vertical layout filling the parent, holding
     * a single image view that also fills it.
     */
    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View = requireContext().verticalLayout {
        layoutParams = LinearLayout.LayoutParams(matchParent, matchParent)
        imageView {
            imageView = this
            // The view model receives the view itself and loads the splash image into it.
            viewModel.loadSplashImage(imageView)
        }.lparams(matchParent, matchParent)
    }

    /**
     * Runs for every emitted state, but routing happens only when the remaining task count reaches
     * zero.
     */
    override fun renderViewState(state: SplashContract.SplashState) {
        /**
         * 任务数为0，每个任务完成时-1，则任务数为0表示任务全部完成
         */
        if (state.taskCount == 0) {
            nextView()
            // nextView only launches a coroutine and returns at once, so the reset runs before any
            // routing has finished.
            viewModel.resetTaskCount()
        }
    }

    private fun nextView() {
        // isAdded is checked first, so requireActivity is never reached on a detached fragment,
        // where it would throw.
        if (!isAdded || requireActivity().isFinishing || requireActivity().isDestroyed) return
        
        // lifecycleScope cancels this coroutine when the fragment is destroyed, so the network
        // call and the delays below stop with it.
        lifecycleScope.launch {
            if (SP.isCustomizedPhone()) {
                if (SP.workCode().isNotEmpty()) {
                    // Suspends for the check. A null response or null data counts as failure: the
                    // server message is shown, or the fallback text if there is none, and the
                    // fragment removes itself.
                    val facialRecognition = AppRepository.facialRecognition(SP.workCode())
                    if (facialRecognition == null || facialRecognition.data == null) {
                        val msg = facialRecognition?.msg ?: "系统异常，请稍后重试。"
                        ToastUtils.showToast(requireActivity(), msg)
                        finishSelf()
                        return@launch
                    }
                    // 检查msg字段并显示
                    facialRecognition.data.msg?.let {
                        if (it.isNotEmpty()) {
                            ToastUtils.showToast(requireActivity(), it)
                        }
                    }

                    // 登录成功处理
                    val lastUserToken = facialRecognition.data.loginResult?.accessToken ?: ""
                    // A missing token is stored as an empty string, overwriting any earlier value.
                    SP.putValue("lastUser_token", lastUserToken)
                    // 获取人脸识别校验间隔
                    val faceTimeOut: Long =
                        facialRecognition.data.facialRecognitionCheckInterval?.toLong() ?: 0L
                    // A missing interval is stored as 0L, so later reads always find a Long.
                    SP.putValue("faceTimeOut", faceTimeOut)

                    // Exact, case-sensitive match on the type string. Any other value, including
                    // null, falls to the else branch.
                    when (facialRecognition.data.type) {
                        "pass" -> {
                            // 如果没有人脸特征,则走采集流程
                            if (SP.faceFeature().isEmpty()) {
                                // 动态申请相机权限
                                if (PermissionManager.coRequestAllPermissions(
                                        requireActivity(),
                                        "安逸途需采集人脸信息进行登录验证,请开启相机权限.",
                                        *arrayOf(Manifest.permission.CAMERA)
                                    )
                                ) {
                                    // 申请成功,启动人脸采集
                                    val intent =
                                        Intent(requireActivity(), AddFaceImageActivity::class.java)
                                    // Reached only when no face feature is stored. Either way the
                                    // fragment is removed, and the return keeps control from
                                    // falling through to navigateToWeb.
                                    startActivity(intent)
                                } else {
                                    // 申请失败
                                    withContext(Dispatchers.Main) {
                                        // Denied permission shows a hint to enable the camera in
                                        // settings. The flow still ends at finishSelf, with no
                                        // capture started.
                                        ToastUtils.showToast(
                                            requireActivity(),
                                            "安逸途需采集人脸信息进行登录验证,请前往设置开启相机权限."
                                        )
                                    }
                                }
                                finishSelf()
                                return@launch
                            }

                            // A stored face feature means no capture is needed, so a passing
                            // result goes straight to the home page.
                            navigateToWeb()
                        }

                        "sign" -> {
                            // 动态申请相机权限
                            if (PermissionManager.coRequestAllPermissions(
                                    requireActivity(),
                                    "安逸途需采集人脸信息进行登录验证,请开启相机权限.",
                                    *arrayOf(Manifest.permission.CAMERA)
                                )
                            ) {
                                // 申请成功,启动人脸采集
                                val intent =
                                    Intent(requireActivity(), AddFaceImageActivity::class.java)
                                // "sign" and "signAndThrow" act the same here: request the camera,
                                // start capture only if it is granted, then remove the fragment in
                                // both outcomes.
                                startActivity(intent)
                            } else {
                                // 申请失败
                                withContext(Dispatchers.Main) {
                                    ToastUtils.showToast(
                                        requireActivity(),
                                        "安逸途需采集人脸信息进行登录验证,请前往设置开启相机权限."
                                    )
                                }
                            }
                            finishSelf()
                        }

                        "signAndThrow" -> {
                            // 动态申请相机权限
                            if (PermissionManager.coRequestAllPermissions(
                                    requireActivity(),
                                    "安逸途需采集人脸信息进行登录验证,请开启相机权限.",
                                    *arrayOf(Manifest.permission.CAMERA)
                                )
                            ) {
                                // 申请成功,启动人脸采集
                                val intent =
                                    Intent(requireActivity(), AddFaceImageActivity::class.java)
                                startActivity(intent)
                            } else {
                                // 申请失败
                                withContext(Dispatchers.Main) {
                                    ToastUtils.showToast(
                                        requireActivity(),
                                        "安逸途需采集人脸信息进行登录验证,请前往设置开启相机权限."
                                    )
                                }
                            }
                            finishSelf()
                        }

                        "unpass" -> {
                            // "unpass" clears the stored token before closing, while "wait" leaves
                            // it in place.
                            SP.putValue("lastUser_token", "")
                            // 延迟2.5秒后关闭应用
                            delay(2500)
                            // After 2500 ms, finishAffinity closes this activity and every
                            // activity below it in the same task.
                            requireActivity().finishAffinity()
                        }

                        "wait" -> {
                            // 延迟2.5秒后关闭应用
                            delay(2500)
                            requireActivity().finishAffinity()
                        }

                        else -> {
                            // Covers unknown or missing types with a generic error, then removes
                            // the fragment without leaving the app.
                            ToastUtils.showToast(requireActivity(), "系统异常，请稍后重试。")
                            finishSelf()

                        }

                    }
                } else {
                    // 没有作业证转到相应页面
                    val intent = Intent(requireActivity(), LoginActivity::class.java)
                    // A customized phone without a work code is sent to login instead of the
                    // recognition check.
                    startActivity(intent)
                    finishSelf()
                }
            } else {
                // On other devices an empty stored token means no user is logged in.
                if (SP.userToken().isEmpty()) {
                    // 显示登录页面
                    val intent = Intent(requireActivity(), LoginActivity::class.java)
                    startActivity(intent)
                } else {
                    navigateToWeb()
                }
            }
        }
    }

    override fun onVisibilityChanged(visible: Boolean, isFirstVisible: Boolean) {
        super.onVisibilityChanged(visible, isFirstVisible)
        // Acts only on the first time the fragment becomes visible, so becoming visible again does
        // not clear the activity stack a second time.
        if (!isFirstVisible) return

        //作为启动页,需要删除除本Activity以外的所有Activity
        LifecycleManager.finishActivityExcept(requireActivity())
    }

    override fun renderViewEffect(effect: Effect) {
        // Only the upgrade effect is handled here; every other effect goes to the base class.
        when (effect) {
            is SplashContract.ViewEffect.AppUpgradeEffect -> handleAppUpgrade(effect.appUpgrade)


            else -> super.renderViewEffect(effect)
        }
    }

    private fun handleAppUpgrade(appUpgrade: AppUpgrade) {
        var appName = getString(R.string.app_name)
        if (!appUpgrade.versionName.isNullOrBlank()) {
            // The version is appended with no separator, so app name "X" with version "2.1" gives
            // the title "X2.1".
            appName += appUpgrade.versionName
        }

        val dialog = AppUpgradeDialog(
            AppUpgradeContract.ViewState(
                title = appName,
                url = appUpgrade.apkUrl ?: "",
                msg = appUpgrade.updateContent ?: "",
                canCancel = (appUpgrade.isForceUpdate == 0)
            )
        )
        // Cancelling the dialog is what resumes the startup flow.
        dialog.onCancelUpgrade {
            next()
        }
        // Back key and outside touches are both disabled, so only the dialog's own controls can
        // close it.
        dialog.isBackKeyCancelable(false)
            .widthMatchParent()
            .heightMatchParent()
            .isTouchOutsideCancelable(false)
            .show(this)
    }

    private fun next() {
        // Tells the view model the upgrade step is finished; this is the only route back from the
        // dialog into the startup flow.
        viewModel.appUpgradeFinish()
    }
    
    /**
     * 安全的Activity跳转方法
     */
    private fun navigateToWeb() {
        // Same guard as nextView. The method is reached after suspensions, by which point the
        // fragment may already have been detached.
        if (!isAdded || requireActivity().isFinishing || requireActivity().isDestroyed) return
        
        try {
            // Opens the web container at the configured home URL, using the activity as the
            // launching context.
            val nav: RouteNav.WebContainer.Nav = RouteNav.WebContainer.with(Constants.homeUrl)
            nav.startActivity(requireActivity())
            finishSelf()
        } catch (e: Exception) {
            // Even if launching fails, the fragment is still removed so the splash does not stay
            // on screen.
            e.printStackTrace()
            finishSelf()
        }
    }
    
    /**
     * 安全的Fragment关闭方法
     */
    private fun finishSelf() {
        if (!isAdded || requireActivity().isFinishing || requireActivity().isDestroyed) return
        
        try {
            // Removes the fragment from its parent manager. commitAllowingStateLoss avoids the
            // exception a plain commit throws after state has been saved, at the cost of possibly
            // losing the removal if state is restored.
            parentFragmentManager.beginTransaction()
                .remove(this)
                .commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 统一资源回收
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::imageView.isInitialized) {
            // Clearing the drawable drops the view's reference to the splash image when the
            // fragment is destroyed.
            imageView.setImageDrawable(null)
        }
    }
}
