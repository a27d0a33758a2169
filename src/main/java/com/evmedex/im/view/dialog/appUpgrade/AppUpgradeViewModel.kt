/*
 * Drives the upgrade dialog. processEvent routes each ViewEvent. A start request marks the state
 * as downloading, then on the IO dispatcher asks the top activity for media permission and
 * downloads the package from viewState.url, pushing progress into the state. On success, an
 * InstallApkEffect carries the file path. Every failure goes through downloadFail, which shows a
 * toast and then closes the dialog or exits the app depending on canCancel.
 */
package com.evmedex.im.view.dialog.appUpgrade

import androidx.lifecycle.viewModelScope
import com.fenlenor.android.helper.withTopActivity
import com.fenlenor.android.mvi.BaseMviViewModel
import com.fenlenor.android.mvi.CommonViewEffect
import com.fenlenor.android.mvi.event.EventProcessor
import com.fenlenor.util.DownloadManager
import com.fenlenor.utils.LogUtils
import com.evmedex.im.helper.requestAllMediaPermission
import com.evmedex.im.view.dialog.appUpgrade.AppUpgradeContract.ViewEffect
import com.evmedex.im.view.dialog.appUpgrade.AppUpgradeContract.ViewEvent
import com.evmedex.im.view.dialog.appUpgrade.AppUpgradeContract.ViewState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用升级弹窗：下载升级包，成功后通知安装
 */
class AppUpgradeViewModel(initState: ViewState) :
    BaseMviViewModel<ViewState>(initState),
    EventProcessor<ViewEvent> {

    override fun processEvent(event: ViewEvent) {
        when (event) {
            is ViewEvent.StartDownloadEvent -> startDownload()
            is ViewEvent.CloseDialogEvent -> closeDialog()
        }

    }

    private fun closeDialog() {
        setViewEffect(ViewEffect.CloseDialogEffect)
    }

    private fun startDownload() {
        // Set synchronously, before the coroutine is launched.
        viewState = viewState.copy(startDownload = true)
        viewModelScope.launch(Dispatchers.IO) {
            // If withTopActivity yields null, the elvis branch below reports a generic system
            // error.
            val result = withTopActivity { activity ->
                if (!activity.requestAllMediaPermission()) {
                    LogUtils.e("存储卡读写权限获取失败")
                    downloadFail("存储卡读写权限获取失败")
                    activity
                } else {
                    val downloadInfo = DownloadManager.downloadFile(viewState.url, "apk/upgrade.apk") { downloaded, total ->
                        viewState = viewState.copy(downloadSize = downloaded.toInt(), totalSize = total.toInt())
                    }
                    DownloadManager.getResult(downloadInfo) { info, success, msg ->
                        info.file?.takeIf { success }?.let {
                            setViewEffect(ViewEffect.InstallApkEffect(it.absolutePath))
                        } ?:run {
                            downloadFail(msg)
                        }
                    }
                }
            }  ?:run {
                downloadFail("系统异常，请稍后重试")
            }
        }
    }

    private suspend fun downloadFail(msg: String = "升级包下载失败，请稍后重试") {
        withContext(Dispatchers.Main) {
            setViewEffect(CommonViewEffect.ToastEffect(msg))
            // When canCancel is true, only the dialog is closed. Otherwise the app is exited.
            setViewEffect(if (viewState.canCancel) {  // 是否可以取消升级
                ViewEffect.CloseDialogEffect
            } else {
                ViewEffect.AppExitEffect
            })
        }
    }

}
