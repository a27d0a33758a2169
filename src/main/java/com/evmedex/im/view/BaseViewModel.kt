/*
 * Base view model for MVI screens that runs coroutine work in viewModelScope and reports loading,
 * toast and upgrade effects to the view. processBusiness and launch wrap blocks with error
 * handling, and launch also cancels and waits for its previous run before starting. Every effect
 * goes through the overridden setViewEffect, which sends it after 50 ms. The BySync variants let
 * non-suspending callers post effects. checkUpgrade either emits an upgrade effect or calls its
 * continuation block.
 */
package com.evmedex.im.view

import android.webkit.URLUtil
import androidx.lifecycle.viewModelScope
import com.fenlenor.android.mvi.BaseMviViewModel
import com.fenlenor.android.mvi.CommonViewEffect
import com.fenlenor.android.mvi.Effect
import com.fenlenor.log.Logger
import com.fenlenor.util.AppUtil
import com.evmedex.im.helper.Utils
import com.evmedex.im.model.SP
import com.evmedex.im.model.network.ApiException
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.splash.SplashContract
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

abstract class BaseViewModel<STATE>(initialState: STATE) : BaseMviViewModel<STATE>(initialState) {

    /**
     * Last job returned by Utils.throttle, passed back on the next throttle call.
     */
    private var delayJob: Job? = null
    /**
     * Outer job of the most recent launch call; the next launch cancels and joins it first.
     */
    private var job: Job? = null

    override fun onCleared() {
        viewModelScope.cancel()
        super.onCleared()
    }

    /**
     * 快速处理简单业务
     */
    protected fun processBusiness(
        failMsg: String = "",
        showToast: Boolean = true,
        onFailed: (e: Exception) -> Unit = {},
        block: suspend () -> Unit
    ) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                Logger.printThrowable(e)
                setViewEffect(CommonViewEffect.DismissLoadingDialogEffect)
                onFailed.invoke(e)
                if (showToast) {
                    var msg = failMsg
                    if (e is ApiException) {
                        // ApiException builds its own toast text from failMsg; otherwise failMsg
                        // is used as is.
                        msg = e.getToastMsg(failMsg)
                    }
                    // With the default empty failMsg and a non-API error, no toast is shown.
                    if (!msg.isBlank()) {
                        setViewEffect(CommonViewEffect.ToastEffect(msg))
                    }
                }
            }
        }
    }

    fun launch(
        isShowLoading: Boolean = false,
        context: CoroutineContext = Dispatchers.IO,
        block: suspend CoroutineScope.() -> Unit
    ) {

        val previous = job
        job = viewModelScope.launch {
            // Waiting for the old job to finish means two quick launch calls never run their
            // blocks at the same time.
            previous?.cancelAndJoin()
            this.launch(context) {
                if (isShowLoading) {
                    showLoading()
                }
                try {
                    block()
                } catch (e: Exception) {
                    // Cancellation is rethrown so it keeps propagating; other errors are only
                    // logged, with no toast.
                    if (e is CancellationException) throw e
                    Logger.printThrowable(e)
                } finally {
                    // Runs on cancellation too, so a shown loading dialog is always dismissed.
                    if (isShowLoading) {
                        dismissLoading()
                    }
                }
            }
        }
    }

    fun throttle(time: Long = 200, block: suspend () -> Unit) {
        delayJob = with(Utils) { viewModelScope.throttle(delayJob, time, block) }
    }

    /**
     * @param msg 显示一个Toast
     */
    suspend fun showToast(msg: String) {
        setViewEffect(CommonViewEffect.ToastEffect(msg))
    }

    suspend fun showLoading() {
        setViewEffect(CommonViewEffect.ShowLoadingDialogEffect)
    }

    suspend fun dismissLoading() {
        setViewEffect(CommonViewEffect.DismissLoadingDialogEffect)
    }

    override fun setViewEffect(effect: Effect) {
        // 延迟 50ms 后再发送
        viewModelScope.launch {
            // Callers return at once and the effect is sent 50 ms later.
            delay(50)
            super.setViewEffect(effect)
        }
    }

    fun showToastBySync(msg: String) {
        setViewEffectBySync(CommonViewEffect.ToastEffect(msg))
    }

    fun showLoadingBySync() {
        setViewEffectBySync(CommonViewEffect.ShowLoadingDialogEffect)
    }

    fun dismissLoadingBySync() {
        setViewEffectBySync(CommonViewEffect.DismissLoadingDialogEffect)
    }

    fun setViewEffectBySync(effect: Effect) {
        viewModelScope.launch {
            setViewEffect(effect)
        }
    }

    /**
     * 检查是否需要升级
     */
    protected fun checkUpgrade(flag: Boolean = false, block: () -> Unit) {

        // Customized phones skip the check and proceed immediately.
        if (SP.isCustomizedPhone()) {
            block.invoke()
            return
        }

        // Any failure, such as a network error, falls back to block without a toast.
        processBusiness(showToast = false, onFailed = {
            block.invoke()
        }) {

            val appUpgradeInfo = AppRepository.fetchAppUpgradeInfo("1", 0)

            if (appUpgradeInfo != null) {//后台升级配置
                // Upgrade only when the server code is strictly higher, e.g. 12 > 11. A
                // non-numeric versionCode throws and reaches onFailed.
                if (appUpgradeInfo.versionCode.toInt() > AppUtil.versionCode) {
                    // The trimmed apkUrl must be an http or https URL, or startup continues
                    // normally.
                    if (URLUtil.isNetworkUrl(appUpgradeInfo.apkUrl?.trim())) {
                        setViewEffect(SplashContract.ViewEffect.AppUpgradeEffect(appUpgradeInfo))
                        // Returning here skips block, so the view handles the upgrade effect
                        // instead.
                        return@processBusiness
                    }
                }
            }

            block.invoke()
        }
    }
}
