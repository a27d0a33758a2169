/*
 * Defines the upgrade dialog's contract. The view sends ViewEvent values to the view model. The
 * view model updates ViewState and answers with ViewEffect values that the view acts on.
 */
package com.evmedex.im.view.dialog.appUpgrade

import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.Event

interface AppUpgradeContract {

    /**
     * downloadSize and totalSize are the progress values from the download callback, narrowed to
     * Int. Both stay 0 until progress is reported.
     */
    data class ViewState(
        val title: String,
        val url: String,
        val msg: String,
        val canCancel: Boolean,
        val startDownload: Boolean = false,
        val downloadSize: Int = 0, val totalSize: Int = 0
    )

    sealed interface ViewEvent : Event {
        object StartDownloadEvent : ViewEvent

        object CloseDialogEvent : ViewEvent
    }

    sealed interface ViewEffect : Effect {

        object CloseDialogEffect : ViewEffect

        object AppExitEffect : ViewEffect

        /**
         * 安装apk
         * @property apkPath String
         */
        data class InstallApkEffect(val apkPath: String) : ViewEffect
    }
}
