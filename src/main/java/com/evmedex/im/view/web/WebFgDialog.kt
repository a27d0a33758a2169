/*
 * Shows a web page built from a WebConfig in a full-screen dialog fragment that collapses into a
 * floating window when the dialog is hidden and returns when that window is clicked. The Dialog
 * from onCreateDialog ties the two together: its show() dismisses the float window and its hide()
 * shows it. Four observed booleans rerun checkFragmentVisibility, which forwards visibility
 * changes to the WebContainer and the listeners. While the fragment exists it holds a partial wake
 * lock, starts BackgroundService on pause and stops it on resume, and keeps the top activity out
 * of ActivityRegistry until onDestroy.
 */
package com.evmedex.im.view.web

import activities.ActivityStack
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import base.BaseDialogFragment
import callback.VisibilityListener
import com.evmedex.im.service.BackgroundService
import common.AppContext
import common.OverlayPermission
import compat.ContextHelper
import config.WebConfig
import floatwindow.FloatWindowView
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import manager.ActivityRegistry
import manager.SafeRunner
import media.MediaManager
import page.WebPageFactory
import ui.TopActivity
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class WebFgDialog private constructor(
    private val builder: WebConfig.Builder,
) : BaseDialogFragment(), View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {

    /**
     * Set by dismiss() and cleared by createContentView(); onStart checks it so a dismissed
     * instance that starts again runs its onDestroy cleanup.
     */
    private var dismissed: Boolean = false

    /**
     * Created on the first createContentView() and reused for later views.
     */
    private var webFragment: WebContainer? = null
    private var floatWindow: FloatWindowView? = null

    private var wakeLock: PowerManager.WakeLock? = null

    private val listeners: ArrayList<VisibilityListener> = ArrayList()

    private var mFragmentVisible by ObservableBooleanProperty(
        initialValue = false,
        onChange = ::checkFragmentVisibility
    )

    /**
     * Starts true, so a fragment never given a user visible hint counts as visible.
     */
    private var mViewPagerTabVisible by ObservableBooleanProperty(
        initialValue = true,
        onChange = ::checkFragmentVisibility
    )

    private var mViewVisible by ObservableBooleanProperty(
        initialValue = false,
        onChange = ::checkFragmentVisibility
    )

    private var mViewAttach by ObservableBooleanProperty(
        initialValue = false,
        onChange = ::checkFragmentVisibility
    )

    /**
     * firstCheck makes the first visibility check notify, lastVisible holds the last reported
     * value, and pendingShow is taken by the first visible report only.
     */
    private val firstCheck: AtomicBoolean = AtomicBoolean(true)
    private val lastVisible: AtomicBoolean = AtomicBoolean(false)
    private val pendingShow: AtomicBoolean = AtomicBoolean(true)

    /**
     * Vetoes in beforeChange a write of the value already held, so onChange runs only on a real
     * change; writing false to a false property does nothing.
     */
    class ObservableBooleanProperty(
        initialValue: Boolean,
        val onChange: () -> Unit

    ) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            onValueChanged(property, oldValue, newValue)
        }

        protected override fun beforeChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ): Boolean = isDifferent(property, oldValue, newValue)

        protected fun onValueChanged(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
            if (oldValue != newValue) {
                onChange()
            }
        }

        protected fun isDifferent(property: KProperty<*>, oldValue: Boolean, newValue: Boolean): Boolean {
            return oldValue != newValue
        }
    }

    /**
     * Goes through the show() and hide() overrides from onCreateDialog, so it also toggles the
     * float window; does nothing while no dialog exists.
     */
    private fun setDialogVisible(value: Boolean) {
        dialog?.apply {
            if (value) {
                show()
            } else {
                hide()
            }
        }
    }

    // The float window shows the time elapsed since the web page's start time, or zero when none is set.
    private fun showFloatWindow() {
        // The creation branch runs only when no float window exists yet and overlays may be drawn;
        // a page started 90,000 ms ago passes 90,000.
        floatWindow?.show()
            ?: takeIf { Settings.canDrawOverlays(requireActivity()) }
                ?.openFloatWindow(
                    longClickView = null,
                    autoRunApp = false,
                    currentTimeMillis = System.currentTimeMillis().let { now ->
                        now - (WebContainer.startTime().takeIf { it > 0 } ?: now)
                    }
                )
    }

    private fun checkAndOpenFloatWindow(
        longClickView: View?,
        currentTimeMillis: Long,
        callback: ((isSuccess: Boolean, message: String?) -> Unit)?,
    ) {
        if (isFloatWindowActive()) {
            return
        }

        if (OverlayPermission.isGranted(requireActivity())) {
            openFloatWindow(longClickView, true, currentTimeMillis, callback)
        } else {
            callback?.invoke(false, "没有悬浮窗相关权限")
        }
    }

    /**
     * Reuses an existing window, so only its start time, click listener and visibility change; any
     * exception is reported to the callback as failure.
     */
    private fun openFloatWindow(
        longClickView: View?,
        autoRunApp: Boolean,
        currentTimeMillis: Long,
        callback: ((isSuccess: Boolean, message: String?) -> Unit)? = null,
    ) {
        runCatching {
            val floatWindow = floatWindow ?: FloatWindowView(requireContext())
            this.floatWindow = floatWindow

            floatWindow.setStartTime(Date(currentTimeMillis))

            floatWindow.setOnClickListener {
                onFloatWindowClick(floatWindow)
            }

            // Hiding the dialog after the animation runs the hide() override, which shows this
            // same window again.
            if (autoRunApp) {
                floatWindow.animateFrom(longClickView) {
                    setDialogVisible(false)
                }
            }

            floatWindow.show()
        }.onSuccess {
            callback?.invoke(true, "")
        }.onFailure {
            callback?.invoke(false, "打开悬浮窗失败")
        }
    }

    // Without a top activity, the web activity's task is brought to the front first.
    private fun onFloatWindowClick(floatWindow: FloatWindowView) {
        // Only a null result from withActivity leads to the fallback below.
        if (TopActivity.withActivity {
                setDialogVisible(true)
                it
            } == null
        ) {
            // The task comes to the front before the dialog is shown; showing it also dismisses
            // the float window through the show() override.
            bringActivityToFront()
            floatWindow.hide()
            setDialogVisible(true)
        }
    }

    /**
     * Matches by class name string and moves the task of the first match; nothing happens when no
     * such activity is on the stack.
     */
    private fun bringActivityToFront() {
        ActivityStack
            .findAll {
                "com.evmedex.im.view.WebActivity" == it.javaClass.name
            }
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                AppContext.get()
                    .getSystemService(Context.ACTIVITY_SERVICE)
                    .let { it as ActivityManager }
                    .moveTaskToFront(it[0].taskId, 2)
            }
    }

    private fun dismissFloatWindow() {
        floatWindow?.dismiss()
    }

    private fun isFloatWindowActive(): Boolean {
        return floatWindow?.isShowing() == true
    }

    private fun notifyVisibilityChanged(current: Boolean, visible: Boolean) {
        webFragment?.onVisibilityChanged(current, visible)
    }

    // The first check always notifies, later ones only when the visibility changes.
    private fun checkFragmentVisibility() {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return
        }

        val current: Boolean = mViewPagerTabVisible && mFragmentVisible && isVisible
        val compare1 = firstCheck.compareAndSet(true, false)

        // Trace: a first call with current false reports false; a later true swaps lastVisible
        // from false and reports; a repeated true fails the swap and reports nothing.
        val compare = if (compare1) {
            lastVisible.compareAndSet(!current, current)
            compare1
        } else {
            lastVisible.compareAndSet(!current, current)
        }

        if (compare) {
            // For reports false, true, false, true the second argument is false, true, false,
            // false, as pendingShow is spent on the first visible report.
            notifyVisibilityChanged(current, current && pendingShow.compareAndSet(true, false))

            // Iterated under the same lock the detach callback uses to clear the list.
            synchronized(listeners) {
                listeners.forEach {
                    it.onVisibilityChanged(current)
                }
            }
        }
    }

    private fun withTitle(title: String): WebFgDialog = apply {
        webFragment?.setTitle(title)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        mViewPagerTabVisible = isVisibleToUser
    }

    /**
     * Unregistering the top activity here pairs with registering it again in onDestroy; the page
     * itself is rebuilt from the builder on every call.
     */
    override fun createContentView(context: Context): View {
        dismissed = false

        SafeRunner
            .runCatching {
                TopActivity.withActivity {
                    ActivityRegistry.unregister(it)
                }
            }

        return (webFragment ?: WebContainer(this, null).also {
            webFragment = it
        })
            .createView(
                WebPageFactory
                    .from(builder.build())
                    .create()
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        webFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        wakeLock = ContextHelper
            .getSystemService(AppContext.get(), PowerManager::class.java)
            ?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "${AppContext.get().packageName}:WakeLock"
            )
            ?.apply {
                // Not counted, so the one release() in onDestroy frees it however often onResume
                // acquired it again. The timeout is 24 hours in milliseconds.
                setReferenceCounted(false)
                acquire(86400000L)
            }

        // Each lifecycle event recomputes mFragmentVisible: ON_RESUME gives true, while ON_PAUSE
        // moves the state to STARTED and gives false.
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                mFragmentVisible = source.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            }
        })
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        return object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                // The back press goes to the web container first; only when it is absent or
                // reports false does the dialog handle it itself.
                webFragment.takeIf { it?.onBackPressed() == true} ?: super.onBackPressed()
            }

            override fun show() {
                super.show()
                dismissFloatWindow()
            }

            override fun hide() {
                showFloatWindow()
                super.hide()
            }
        }
    }

    /**
     * Calls dismiss() first so media is released, then frees the wake lock and web container and
     * registers the top activity again.
     */
    override fun onDestroy() {
        com.fenlenor.android.popup.Dialog.n.c()

        dismiss()

        wakeLock?.release()

        webFragment?.onDestroy()

        floatWindow?.dismiss()
        floatWindow = null

        SafeRunner
            .runCatching {
                TopActivity.withActivity {
                    ActivityRegistry.register(it)
                }
            }

        super.onDestroy()
    }

    /**
     * Marks the instance dismissed before super.dismiss() so onStart can tell a dismissed instance
     * apart.
     */
    override fun dismiss() {
        MediaManager.release()

        dismissed = true

        floatWindow?.dismiss()

        parentFragmentManager
            .p()
            .n(this)
            .h()

        super.dismiss()
    }

    override fun onLowMemory() {
        webFragment?.onLowMemory()

        super.onLowMemory()
    }

    override fun onPause() {

        // The flag is raised as soon as start() is called, so pausing again while a start is
        // pending sends no second intent.
        if (!BackgroundService.isRunning) {
            BackgroundService.start(requireContext())
        }

        super.onPause()
    }

    override fun onResume() {
        // Re-acquiring a lock that is not reference counted just renews its 24 hour timeout.
        wakeLock?.acquire(86400000L)

        // With the default ACTION_DEFAULT argument this stops the service only when it runs that
        // action, so a screen share keeps going.
        BackgroundService.stop(requireContext())

        super.onResume()
    }

    override fun onStart() {
        super.onStart()

        if(dismissed){
            onDestroy()
        }
    }

    override fun onViewAttachedToWindow(v: View) {
        mViewAttach = true
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        view.addOnAttachStateChangeListener(this)
        view.viewTreeObserver.addOnPreDrawListener(this)

        // Read once here because the view may already be attached, and then no attach callback
        // would come.
        mViewAttach = view.isAttachedToWindow
    }

    override fun onViewDetachedFromWindow(v: View) {
        mViewAttach = false

        v.removeOnAttachStateChangeListener(this)
        v.viewTreeObserver.removeOnPreDrawListener(this)

        synchronized(listeners) {
            listeners.clear()
        }
    }

    /**
     * Runs before every frame and returns true so drawing goes ahead; the property ignores equal
     * values, so checks rerun only on change.
     */
    override fun onPreDraw(): Boolean = view.let { mViewVisible = it != null && it.visibility == View.VISIBLE }.let { true }

    companion object {

        fun newFactory() = Factory()
    }

    /**
     * Builds the WebConfig from title and url, calls redirect only when expiration is non-null,
     * and styles the dialog full screen, cancelable but not cancelled by outside touches.
     */
    class Factory {

        fun create(
            title: String,
            url: String,
            expiration: Boolean?,
        ): WebFgDialog {

            return WebConfig
                .builder(title)
                .url(url)
                .apply {
                    expiration?.also {
                        redirect(it)
                    }
                }
                .let(::WebFgDialog)
                .apply {
                    applyFullScreen()

                    applyDefaultStyle()

                    setCancelable(true)

                    setCancelOnTouchOutside(false)
                }
        }

    }

}
