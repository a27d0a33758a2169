/*
 * Builds and dispatches Android navigation requests. A Nav wraps a target class, an Intent and a
 * Bundle, and its chainable setters change shared state (flags, extras, URI grant switches,
 * animations) before a terminal call uses it. The launch paths check FirewallManager.isBlock, and
 * getIntent copies the bundle, flags and URI grants into the same Intent. Package-manager queries
 * then decide whether to start an activity or a service, or to report failure. getInstance and
 * fragment skip the Intent and build the target class through InstanceCreateManager with the same
 * bundle.
 */
package com.fenlenor.router

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import com.fenlenor.android.Callback
import com.fenlenor.android.Disposable
import com.fenlenor.android.StartActivityResult
import com.fenlenor.android.startActivityResult
import com.fenlenor.functional.Optional
import com.fenlenor.log.Logger
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.PhoneUtil
import java.io.Serializable

class Nav constructor(
    val clazz: Class<*>,
    private val mIntent: Intent,
    val bundle: Bundle,
) {

    /**
     * These switches only take effect in getIntent on API N and above, and only when the intent
     * carries a data URI.
     */
    private var grantReadUriPermission: Boolean = false
    private var grantWriteUriPermission: Boolean = false
    /**
     * Resolves with query flags 0 and is true when at least one activity matches; a null or empty
     * list means the intent has no target.
     */
    private val hasActivity: (Context, Intent) -> Boolean = { ctx, intent ->
        val list = ctx.packageManager.queryIntentActivities(intent, 0)
        !list.isNullOrEmpty()
    }
    private val hasService: (Context, Intent) -> Boolean = { ctx, intent ->
        val list = ctx.packageManager.queryIntentServices(intent, 0)
        !list.isNullOrEmpty()
    }

    /**
     * Read from the companion defaults once, at construction, so later changes to the defaults do
     * not reach existing Nav objects; -1 means no transition override.
     */
    private var enterAnim: Int = defaultEnterAnim
    private var exitAnim: Int = defaultExitAnim

    /**
     * -1 means no flags were set, and getIntent then leaves the Intent's own flags alone; 0 is a
     * real value that clears them.
     */
    private var mFlags: Int = -1

    fun addCategory(category: String): Nav {
        return setup {
            mIntent.addCategory(category)
        }
    }

    fun addFlags(flags: Int): Nav {
        return setup {
            // From the unset state, addFlags(0x10) gives 0x10 and a following addFlags(0x4) gives
            // 0x14; after setFlags(0), addFlags ORs into 0 instead.
            mFlags = if (mFlags == -1) flags else mFlags or flags
        }
    }

    fun bindService(ctx: Context = ContextHolder.get(), conn: ServiceConnection): Boolean {
        val intent = getIntent()
        // getIntent runs before the block check here, so extras, flags and URI grants are applied
        // to the Intent even when binding is then refused.
        if (!FirewallManager.isBlock(this) && hasService.invoke(ctx, intent)) {
            // Unset (-1) or empty flags fall back to BIND_AUTO_CREATE
            ctx.bindService(intent, conn, if (mFlags == -1 || mFlags == 0) Context.BIND_AUTO_CREATE else mFlags)
            return true
        }
        return false
    }

    /**
     * Unlike startForResult, no resolution check happens here.
     */
    suspend fun coStartForResult(activity: ComponentActivity): StartActivityResult<Intent> {
        if (FirewallManager.isBlock(this)) return StartActivityResult.failure()
        // A blocked request returns failure without calling getIntent, so the Intent is left
        // unchanged.
        return activity.startActivityResult(getIntent())
    }

    suspend fun coStartForResult(fragment: Fragment): StartActivityResult<Intent> {
        if (FirewallManager.isBlock(this)) return StartActivityResult.failure()
        return fragment.startActivityResult(getIntent())
    }

    /**
     * 传入的Class 必须继承自{@link Fragment}
     */
    fun <R : Fragment> fragment(): Optional<R> {
        val instance = getInstance<R>()
        if (instance.isPresent) {
            // The same bundle that was passed to createInstance becomes the fragment's arguments;
            // nothing is set when creation failed or was blocked.
            instance.get().arguments = bundle
        }
        return instance
    }

    /**
     * 返回一个对象实例
     */
    fun <R> getInstance(): Optional<R> {
        if (FirewallManager.isBlock(this)) return Optional.None
        try {
            // Any exception thrown while creating the instance is logged, and the method falls
            // through to return None.
            return Optional.ofNullable(InstanceCreateManager.createInstance(clazz, bundle) as R?)
        } catch (e: Exception) {
            Logger.printThrowable(e)
            // Catching InterruptedException clears the thread's interrupt status, so it is set
            // again for callers further up.
            if (e is InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        return Optional.None
    }

    /**
     * 返回设置好参数后的Intent
     */
    fun getIntent(): Intent {
        // Extras are merged on every call, so calling with() again and then getIntent again
        // overwrites earlier values under the same key.
        mIntent.putExtras(bundle)
        if (mFlags != -1) {
            // Assigning flags replaces everything on the Intent, including NEW_TASK or grant flags
            // added by an earlier getIntent or start; the grant flags are added again below.
            mIntent.flags = mFlags
        }
        if (PhoneUtil.phoneSDK >= Build.VERSION_CODES.N) {
            var code = -1
            // With both switches on, code is FLAG_GRANT_READ_URI_PERMISSION (1) OR
            // FLAG_GRANT_WRITE_URI_PERMISSION (2), which gives 3.
            if (grantReadUriPermission && grantWriteUriPermission) {
                code = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            } else if (grantReadUriPermission) {
                code = Intent.FLAG_GRANT_READ_URI_PERMISSION
            } else if (grantWriteUriPermission) {
                code = Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            }
            if (code != -1 && mIntent.data != null) {
                mIntent.addFlags(code)
                val application = ContextHolder.get()
                // Each package whose activity resolves the intent is granted access to the data
                // URI explicitly, through the application context from ContextHolder.
                val resInfoList = application.packageManager.queryIntentActivities(mIntent, 0)
                resInfoList.forEach { resolveInfo ->
                    val packageName = resolveInfo.activityInfo.packageName
                    application.grantUriPermission(packageName, mIntent.data, code)
                }
            }
        }
        return mIntent
    }

    fun getParams(): Bundle {
        return bundle
    }

    fun grantReadUriPermission(grant: Boolean): Nav {
        return setup {
            grantReadUriPermission = grant
        }
    }

    fun grantWriteUriPermission(grant: Boolean): Nav {
        return setup {
            grantWriteUriPermission = grant
        }
    }

    /**
     * 设置跳转动画
     */
    fun setAnimation(enterAnim: Int, exitAnim: Int): Nav {
        return setup {
            this.enterAnim = enterAnim
            this.exitAnim = exitAnim
        }
    }

    fun setFlags(flags: Int): Nav {
        return setup {
            mFlags = flags
        }
    }

    fun start(ctx: Context = ContextHolder.get()): Boolean {
        if (FirewallManager.isBlock(this)) return false
        val intent = getIntent()
        if (hasActivity.invoke(ctx, intent)) {
            // A context that is not an Activity cannot start an activity without
            // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
            val flag = ctx is Activity
            if (!flag) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            // The transition needs both values set and an Activity context; with an application
            // context it is skipped silently.
            if (enterAnim != -1 && exitAnim != -1) {
                val activity = if (flag) ctx as Activity else null
                activity?.overridePendingTransition(enterAnim, exitAnim)
            }
            return true
        } else if (hasService.invoke(ctx, intent)) {
            ctx.startService(intent)
            return true
        }
        return false
    }

    fun startForResult(activity: ComponentActivity, callback: Callback<StartActivityResult<Intent>>): Disposable {
        if (FirewallManager.isBlock(this)) {
            // On failure the callback runs synchronously before the method returns, and the caller
            // gets an already-disposed handle.
            callback.invoke(StartActivityResult.failure())
            return Disposable.disposed
        }
        val intent = getIntent()
        return if (hasActivity.invoke(activity, intent)) {
            activity.startActivityResult(intent, callback)
        } else {
            callback.invoke(StartActivityResult.failure())
            Disposable.disposed
        }
    }

    fun startForResult(fragment: Fragment, callback: Callback<StartActivityResult<Intent>>): Disposable {
        if (FirewallManager.isBlock(this)) {
            callback.invoke(StartActivityResult.failure())
            return Disposable.disposed
        }
        val intent = getIntent()
        // Resolution is checked against the host activity because a Fragment is not a Context;
        // requireActivity throws if the fragment is not attached.
        return if (hasActivity.invoke(fragment.requireActivity(), intent)) {
            fragment.startActivityResult(intent, callback)
        } else {
            callback.invoke(StartActivityResult.failure())
            Disposable.disposed
        }
    }

    fun with(name: String, value: Byte): Nav {
        return setup {
            bundle.putByte(name, value)
        }
    }

    fun with(name: String, value: ByteArray): Nav {
        return setup {
            bundle.putByteArray(name, value)
        }
    }

    fun with(name: String, value: Short): Nav {
        return setup {
            bundle.putShort(name, value)
        }
    }

    fun with(name: String, value: ShortArray): Nav {
        return setup {
            bundle.putShortArray(name, value)
        }
    }

    fun with(name: String, value: Int): Nav {
        return setup {
            bundle.putInt(name, value)
        }
    }

    fun with(name: String, value: IntArray): Nav {
        return setup {
            bundle.putIntArray(name, value)
        }
    }

    fun with(name: String, value: Long): Nav {
        return setup {
            bundle.putLong(name, value)
        }
    }

    fun with(name: String, value: LongArray): Nav {
        return setup {
            bundle.putLongArray(name, value)
        }
    }

    fun with(name: String, value: Float): Nav {
        return setup {
            bundle.putFloat(name, value)
        }
    }

    fun with(name: String, value: FloatArray): Nav {
        return setup {
            bundle.putFloatArray(name, value)
        }
    }

    fun with(name: String, value: Double): Nav {
        return setup {
            bundle.putDouble(name, value)
        }
    }

    fun with(name: String, value: DoubleArray): Nav {
        return setup {
            bundle.putDoubleArray(name, value)
        }
    }

    fun with(name: String, value: Char): Nav {
        return setup {
            bundle.putChar(name, value)
        }
    }

    fun with(name: String, value: CharArray): Nav {
        return setup {
            bundle.putCharArray(name, value)
        }
    }

    fun with(name: String, value: String): Nav {
        return setup {
            bundle.putString(name, value)
        }
    }

    fun with(name: String, value: Array<String>): Nav {
        return setup {
            bundle.putStringArray(name, value)
        }
    }

    fun with(name: String, value: Boolean): Nav {
        return setup {
            bundle.putBoolean(name, value)
        }
    }

    fun with(name: String, value: BooleanArray): Nav {
        return setup {
            bundle.putBooleanArray(name, value)
        }
    }

    fun with(name: String, value: Serializable): Nav {
        return setup {
            bundle.putSerializable(name, value)
        }
    }

    /**
     * Runs the change in place and returns the same Nav, so with() and the other setters can be
     * chained.
     */
    private fun setup(body: () -> Unit): Nav {
        body()
        return this
    }

    companion object {
        /**
         * Global mutable defaults that each Nav reads at construction; -1 leaves the system
         * transition in place.
         */
        var defaultEnterAnim = -1
        var defaultExitAnim = -1
    }
}
