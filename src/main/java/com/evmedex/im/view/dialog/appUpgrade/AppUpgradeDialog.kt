/*
 * Shows an app-upgrade dialog, built in code, that follows an MVI loop. Clicks on the upgrade and
 * close buttons become ViewEvents sent to AppUpgradeViewModel, which publishes ViewState and
 * Effect values for this dialog to render. The state decides which views show: the upgrade button
 * before a download, then a progress bar with a percent label instead. Effects close the dialog,
 * exit the app, or pass an APK path to installAPK, which installs at once or first asks for
 * install-unknown-sources permission. The lateinit view fields are assigned in createView, so
 * rendering depends on createView having run first.
 */
package com.evmedex.im.view.dialog.appUpgrade

import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.fenlenor.android.helper.ToastHelper
import com.fenlenor.android.helper.toast
import com.fenlenor.android.helper.withTopActivitySync
import com.fenlenor.android.mvi.CommonViewEffect
import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.MviView
import com.fenlenor.android.mvi.whenChanged
import com.fenlenor.android.mvi.event.EventDispatcher
import com.fenlenor.android.mvi.event.EventDispatcherImpl
import com.fenlenor.android.mvi.event.clickEvents
import com.fenlenor.android.popup.Dialog
import com.fenlenor.android.widget.LabelView
import com.fenlenor.android.widget.customTextView
import com.fenlenor.android.widget.labelView
import com.fenlenor.extensions.pt2px
import com.fenlenor.image.clipDrawable
import com.fenlenor.image.colorDrawable
import com.fenlenor.image.layerDrawable
import com.fenlenor.image.padding
import com.fenlenor.image.radius
import com.fenlenor.image.rectangleDrawable
import com.fenlenor.util.APKInstall
import com.fenlenor.util.AppUtil
import com.fenlenor.util.PhoneAppStarter
import com.fenlenor.util.PhoneUtil
import com.fenlenor.util.Utils
import com.evmedex.im.Constants
import com.evmedex.im.R
import com.evmedex.im.view.dialog.AlertDialog

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.horizontalProgressBar
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.textColor
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.constraint.layout.constraintLayout

/**
 * initState reaches only the ViewModel factory, and the EventDispatcherImpl delegate supplies the
 * clickEvents/dispatchEventToProcessor plumbing used by the buttons.
 */
class AppUpgradeDialog(initState: AppUpgradeContract.ViewState) : Dialog(),
    MviView<AppUpgradeContract.ViewState, Effect, AppUpgradeViewModel>,
    EventDispatcher<AppUpgradeContract.ViewEvent> by EventDispatcherImpl() {

    companion object {
        /**
         * Lives in the companion, so one flag is shared by every instance: createView sets it and
         * onDismiss clears it, meaning dismissing any one dialog reports false even if another is
         * open.
         */
        private var isShowing = false
        fun isShowing(): Boolean {
            return isShowing
        }
    }

    private var onCancelUpgradeListener: (() -> Unit)? = null

    /**
     * The androidx viewModels factory runs only when no ViewModel exists yet for this fragment, so
     * a retained ViewModel keeps its state and a later initState is ignored.
     */
    override val viewModel: AppUpgradeViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return AppUpgradeViewModel(initState) as T
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.viewStates.observe(this, ::renderViewState)
        viewModel.viewEffects.observe(this, ::renderViewEffect)
        setEventProcessor(this, viewModel)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShowing = false
    }

    /**
     * Inner frame stacks the white card first and the top image and close button after it, so
     * those two draw over the card; the card's 37pt top margin lets the 130pt-tall image overlap
     * it, and its 73pt top padding starts the text below the overlap.
     */
    override fun createView(ctx: Context) = with(ctx) {
        isShowing = true
        frameLayout {
            backgroundColor = Constants.Color.TRANSLUCENT
            frameLayout {
                verticalLayout {
                    gravity = Gravity.LEFT
                    background = whiteBg()
                    topPadding = pt2px(73)
                    bottomPadding = pt2px(20)
                    horizontalPadding = pt2px(29)
                    titleBar()
                    upgradeInfo()
                    upgradeBtn()
                    downloadInfo()
                }.lparams(pt2px(218)) { topMargin = pt2px(37);bottomMargin = pt2px(20);gravity = Gravity.CENTER }
                upgradeTopBg()
                closeButton()
            }.lparams(wrapContent, wrapContent) { gravity = Gravity.CENTER }
        }
    }

    /**
     * CloseDialogEffect notifies the cancel listener only after dismissing; effects not listed are
     * ignored.
     */
    override fun renderViewEffect(effect: Effect) {
        when (effect) {
            is CommonViewEffect.ToastEffect -> {
                ToastHelper.show(effect.msg)
            }
            is AppUpgradeContract.ViewEffect.CloseDialogEffect -> {
                dismissAllowingStateLoss()
                onCancelUpgradeListener?.invoke()
            }
            is AppUpgradeContract.ViewEffect.AppExitEffect -> {
                dismissAllowingStateLoss()
                AppUtil.exitApp()
            }
            is AppUpgradeContract.ViewEffect.InstallApkEffect -> {
                installAPK(effect.apkPath)
            }
            else -> {
            }
        }
    }

    override fun renderViewState(state: AppUpgradeContract.ViewState) = with(state) {
        renderTitle(title)
        renderUpgradeInfo(msg)
        // The close button is hidden while downloading even when cancelling is allowed, since it
        // only shows for canCancel and not startDownload.
        renderButton(canCancel && !startDownload)
        renderDownloadInfo(startDownload, downloadSize, totalSize)
    }

    private val renderTitle = whenChanged<String, Unit> { labTitle.text = it }
    private val renderUpgradeInfo = whenChanged<String, Unit> { txtUpgradeInfo.text = it }
    private val renderButton = whenChanged<Boolean, Unit> { btnClose.visibility = if (it) View.VISIBLE else View.GONE }
    /**
     * Percent uses float math, so large byte counts cannot overflow Int: downloadSize 3,500,000 of
     * totalSize 7,000,000 gives 350,000,000f / 7,000,000 = 50. With totalSize 0 the bar and label
     * keep their last values instead of dividing by zero.
     */
    private val renderDownloadInfo = whenChanged<Boolean, Int, Int, Unit> { startDownload, downloadSize, totalSize ->
        btnUpgrade.visibility = if (startDownload) View.GONE else View.VISIBLE
        llDownload.visibility = if (startDownload) View.VISIBLE else View.GONE
        if (startDownload && totalSize > 0) {
            val percent = (downloadSize * 100f / totalSize).roundToInt()
            pbDownload.setProgress(percent)
            labDownload.text = "已下载:${percent}%"
        }
    }

    /**
     * Holds a single callback; calling this again replaces the previous one. It fires on close, on
     * the permission alert's cancel, and on a cancellable permission failure.
     */
    fun onCancelUpgrade(body: () -> Unit) {
        onCancelUpgradeListener = body
    }

    /**
     * curActivity is passed on the retry because this dialog is already dismissed by then; with no
     * activity available the install is silently dropped.
     */
    private fun installAPK(apkPath: String, curActivity: FragmentActivity? = null) {
        val activity = curActivity ?: this.activity ?: return
        dismissAllowingStateLoss()
        if (APKInstall.hasInstallPermission()) {
            PhoneAppStarter.installAPK(activity, apkPath)
            // Once the installer has been started, finishes the activity handed over by
            // withTopActivitySync.
            withTopActivitySync { it.finish() }
        } else {
            // Captured so the OK handler calls back into this dialog rather than whatever receiver
            // the builder lambdas provide.
            val dialog = this
            //去设置允许安装未知来源
            AlertDialog.Builder().message("请赋予安装未知来源应用的权限，以完成程序升级！")
                .okButton("确定") {
                    // Runs in appScope so the permission request outlives this dismissed dialog; a
                    // grant retries the install with the captured activity, a refusal goes to
                    // permissionFail.
                    Utils.appScope.launch {
                        if (APKInstall.requestInstallPermission(activity)) {
                            dialog.installAPK(apkPath, activity)
                        } else {
                            dialog.permissionFail()
                        }
                    }
                }.apply {
                    // A cancel option appears only for cancellable upgrades; otherwise OK is the
                    // only choice.
                    if (viewModel.viewStates.value?.canCancel == true) {
                        cancelButton("取消") { onCancelUpgradeListener?.invoke() }
                    }
                }.build(activity).show()
        }
    }

    /**
     * A missing state counts as not cancellable, so a null canCancel exits the app rather than
     * notifying the listener.
     */
    private fun permissionFail() {
        "未赋予安装未知来源应用的权限，程序升级失败！".toast()
        val canCancel = viewModel.viewStates.value?.canCancel
        if (canCancel == true) {
            dismissAllowingStateLoss()
            onCancelUpgradeListener?.invoke()
        } else {
            AppUtil.exitApp()
        }
    }

    /**
     * Assigned while createView builds the layout and read by the render functions.
     */
    private lateinit var btnUpgrade: View//立即升级按钮
    private lateinit var labTitle: LabelView//标题
    private lateinit var txtUpgradeInfo: TextView//升级内容
    private lateinit var llDownload: LinearLayout//下载显示
    private lateinit var labDownload: LabelView//下载大小
    private lateinit var pbDownload: ProgressBar//下载进度条
    private lateinit var btnClose: View//关闭按钮

    /**
     * White rounded card used behind the title, notes, button and download area.
     */
    private fun whiteBg(): Drawable = rectangleDrawable {
        color = Constants.Color.WHITE
        radius { radius = pt2px(6f) }
        padding { setAll(pt2px(10)) }
    }

    /**
     * 28pt square pinned to the top right, 7pt down; its visibility is driven by renderButton, and
     * a click sends CloseDialogEvent.
     */
    private fun _FrameLayout.closeButton() {
        btnClose = imageView {
            scaleType = ImageView.ScaleType.FIT_CENTER
            clickEvents { AppUpgradeContract.ViewEvent.CloseDialogEvent }.dispatchEventToProcessor()
            imageResource = R.mipmap.dlg_upgrade_close
        }.lparams(pt2px(28), pt2px(28)) {
            topMargin = pt2px(7)
            gravity = Gravity.TOP or Gravity.RIGHT
        }
    }

    /**
     * Starts GONE until state reports a download. The layer ids mark the background and progress
     * layers, and the clip drawable reveals the red fill in proportion to progress; max 100
     * matches the percent computed in renderDownloadInfo.
     */
    private fun _LinearLayout.downloadInfo() {
        llDownload = verticalLayout {
            visibility = View.GONE
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            pbDownload = horizontalProgressBar {
                max = 100
                progressDrawable = layerDrawable {
                    item {
                        id = android.R.id.background
                        drawable { colorDrawable(Constants.Color.LGRAY) }
                    }
                    item {
                        id = android.R.id.progress
                        drawable { clipDrawable { drawable = colorDrawable(Constants.Color.RED) } }
                    }
                }
            }.lparams(matchParent)
            labDownload = labelView {
                textSize = Constants.TextSize.medium
                textColor = Constants.Color.BLACK
                text = "已下载:0%"
            }.lparams(wrapContent) { topMargin = pt2px(10) }
        }.lparams(matchParent, matchParent) { topMargin = pt2px(10) }
    }

    /**
     * Title text is empty here and filled from state by renderTitle.
     */
    private fun _LinearLayout.titleBar() {
        labTitle = labelView {
            textColor = Constants.Color.BLACK
            textSize = Constants.TextSize.large
        }.lparams(wrapContent) { gravity = Gravity.CENTER_HORIZONTAL }
    }

    /**
     * Sends StartDownloadEvent on click; renderDownloadInfo hides the button once startDownload is
     * true, so it cannot be pressed twice during a download.
     */
    private fun _LinearLayout.upgradeBtn() {
        btnUpgrade = labelView {
            gravity = Gravity.CENTER
            textColor = Constants.Color.WHITE
            textSize = Constants.TextSize.large
            typeface = Typeface.DEFAULT_BOLD
            text = "立即升级"
            background = rectangleDrawable { color = Constants.Color.RED;radius { radius = pt2px(44f) } }
            clickEvents { AppUpgradeContract.ViewEvent.StartDownloadEvent }.dispatchEventToProcessor()
        }.lparams(matchParent, pt2px(44)) { topMargin = pt2px(16) }
    }

    /**
     * The ConstraintLayout caps the notes at half the screen height, e.g. 1920px gives 960px, and
     * the scroll view inside lets longer notes scroll instead of pushing the button off screen.
     */
    private fun _LinearLayout.upgradeInfo() {
        constraintLayout {
            maxHeight = (PhoneUtil.screenHeight() * 0.5).toInt()
            scrollView {
                isVerticalScrollBarEnabled = false
                txtUpgradeInfo = customTextView {
                    textColor = Constants.Color.GRAY
                    textSize = Constants.TextSize.medium
                    setLineSpacing(pt2px(4f), 1f)
                }
            }
        }.lparams(matchParent) { topMargin = pt2px(10) }
    }

    /**
     * Header image, 156 by 130pt, centred at the top of the inner frame and overlapping the card.
     */
    private fun _FrameLayout.upgradeTopBg() {
        imageView {
            imageResource = R.mipmap.dlg_upgrade_bg
        }.lparams(pt2px(156), pt2px(130)) { gravity = Gravity.CENTER_HORIZONTAL }
    }
}
