/*
 * Utility functions that run a block only when their inputs are present, delay and collapse
 * repeated calls in coroutines, run code only in debug builds, act on the top activity, and
 * request media read permissions. The withNoNull and withNoEmpty helpers return null instead of
 * calling the block when any input is missing, so callers can chain with ?: for a fallback. For
 * throttle, the caller must keep the Job it returns and pass it to the next call.
 */
package com.fenlenor.extensions

import android.Manifest
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.util.AppUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Null comes back both when t is null and when block itself returns null, so the result alone does
 * not tell these apart.
 */
inline fun <T, R> withNoNull(t: T?, block: (T) -> R?): R? = t?.let(block)

/**
 * Smart casts after the null checks let the values reach block as non-null types.
 */
inline fun <T1, T2, R> withNoNull(t1: T1?, t2: T2?, block: (T1, T2) -> R?): R? =
        if (t1 != null && t2 != null) block.invoke(t1, t2) else null

inline fun <T1, T2, T3, R> withNoNull(t1: T1?, t2: T2?, t3: T3?, block: (T1, T2, T3) -> R?): R? =
        if (t1 != null && t2 != null && t3 != null) block.invoke(t1, t2, t3) else null

/**
 * An empty string is treated the same as null.
 */
inline fun <R> String?.withNoEmpty(block: (String) -> R?): R? =
        this?.takeIf { it.isNotEmpty() }?.let(block)

inline fun <T : Collection<*>, R> T?.withNoEmpty(block: (T) -> R?): R? =
        this?.takeIf { it.isNotEmpty() }?.let(block)

/**
 * The file must pass isFileExists and have a length above zero, so an existing empty file is
 * treated like null.
 */
inline fun <R> File?.withNoEmpty(block: (File) -> R?): R? =
        this?.takeIf { it.isFileExists() && it.length() > 0L }?.let(block)

/**
 * debugMode is read at each call, not cached.
 */
inline fun withDebug(block: () -> Unit): Unit = if (AppUtil.debugMode) block.invoke() else Unit

/**
 * Each call launches a new coroutine, and passing the previous Job cancels it first. Example: with
 * time = 300 and three calls 100 ms apart, each chained to the last, only the third block runs,
 * 300 ms after the third call.
 */
inline fun CoroutineScope.throttle(job: Job? = null, time: Long, crossinline block: suspend () -> Unit): Job =
        launch {
            // Joining waits until the cancelled job has fully finished, so this call's delay
            // starts only after that.
            job?.cancelAndJoin()
            delay(time)
            block()
        }

/**
 * A null array counts as empty.
 */
inline fun ByteArray?.isNullOrEmpty(): Boolean = this == null || this.isEmpty()


/**
 * 获取栈顶的Activity, 栈顶为FragmentActivity时以其执行block, 否则返回null
 *
 * @param block 以栈顶的FragmentActivity实例对象为参数执行的代码块
 */
suspend inline fun <R> withTopActivity(crossinline block: suspend (FragmentActivity) -> R?): R? {
    // topActivity exposes isPresent/get. If it is absent or is not a FragmentActivity, block is
    // skipped and null is returned.
    val activityObj = LifecycleManager.topActivity
    var ret: R? = null
    if (activityObj.isPresent) {
        val realActivity = activityObj.get() as? FragmentActivity
        realActivity?.also {
            ret = block(it)
        }
    }
    return ret
}

/**
 * 获取栈顶的Activity, 栈顶为FragmentActivity时以其执行block, 否则返回null
 *
 * @param block 以栈顶的FragmentActivity实例对象为参数执行的代码块
 */
inline fun <R> withTopActivitySync(block: (FragmentActivity) -> R?): R? {
    // Same lookup as withTopActivity, but for a non-suspending block, so it can be called outside
    // a coroutine.
    val activityObj = LifecycleManager.topActivity
    var ret: R? = null
    if (activityObj.isPresent) {
        val realActivity = activityObj.get() as? FragmentActivity
        realActivity?.also {
            ret = block(it)
        }
    }
    return ret
}

/**
 * android13申请读媒资文件权限(图片、视频、音频等文件)
 * @return true	授予权限，false 拒绝授予权限
 */
suspend inline fun ComponentActivity.requestReadMediaPermission(): Boolean{
    // The permission set depends on the SDK level. API 34 and above adds
    // READ_MEDIA_VISUAL_USER_SELECTED to the three granular media permissions, API 33 uses only
    // those three, and older levels use the legacy external storage pair. The Boolean is whatever
    // coRequestAllPermissions returns.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        PermissionManager.coRequestAllPermissions(this, "请授予访问图片、视频、音频等媒体文件的权限，以便应用正常读取媒体文件。",
            *arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED))
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        PermissionManager.coRequestAllPermissions(this, "请授予访问图片、视频、音频等媒体文件的权限，以便应用正常读取媒体文件。",
            *arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO))
    } else {
        PermissionManager.coRequestAllPermissions(this, "请授予读写外部存储权限，以便应用正常读写文件。",
            *arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }
}
