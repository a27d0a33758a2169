/*
 * Top-level helpers used across the app. Null and empty guards run a block only when values are
 * present, and file-name builders join random strings, dates and suffixes. Version-dependent
 * helpers read Parcelables and request permissions, all through
 * PermissionManager.coRequestAllPermissions with a rationale text. Other helpers convert JSON,
 * check whether files and content URIs exist, and reach the top activity held by LifecycleManager.
 * Chaining helpers act on Result. Checks against TIRAMISU and Q pick the platform API or
 * permission set to use.
 */
package com.fenlenor.android.helper

import android.Manifest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.android.mvi.event.Event
import com.fenlenor.extensions.toDate
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.RandomUtil
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/**
 * Returns null both when t is null and when block itself returns null, so callers cannot tell the
 * two apart.
 */
inline fun <T, R> withNoNull(t: T?, block: (T) -> R): R? {
    return if (t != null) block(t) else null
}

/**
 * The block runs only when every argument is non-null; a single null skips it and yields null.
 */
inline fun <T1, T2, R> withNoNull(t1: T1?, t2: T2?, block: (T1, T2) -> R): R? {
    return if (t1 != null && t2 != null) block(t1, t2) else null
}

inline fun <T1, T2, T3, R> withNoNull(t1: T1?, t2: T2?, t3: T3?, block: (T1, T2, T3) -> R): R? {
    return if (t1 != null && t2 != null && t3 != null) block(t1, t2, t3) else null
}

/**
 * An empty string counts like null, so "" returns null without calling block.
 */
inline fun <R> withNoEmpty(t: String?, block: (String) -> R): R? {
    return if (t != null && t.isNotEmpty()) block(t) else null
}

inline fun <T : Collection<*>, R> withNoEmpty(t: T?, block: (T) -> R): R? {
    return if (t != null && t.isNotEmpty()) block(t) else null
}

fun String.isNetwork(): Boolean {
    return startsWith("http://") || startsWith("https://")
}

/**
 * 生成随机文件目录+文件名
 */
fun createRandomFileName(fileSuffix: String?, flag: String): String {
    // The second argument is an Int, so this calls the length overload below. The result is flag,
    // then a yyyy/MM/dd folder from the current time, then 32 random characters plus the suffix.
    return "$flag/${System.currentTimeMillis().toDate("yyyy/MM/dd")}/${
        createRandomFileName(
            fileSuffix,
            32
        )
    }"
}


/**
 * 生成一个随机文件名
 */
fun createFileName(fileSuffix: String?): String {
    // Produces a path of the form yyyy/MM/dd/HH_mm_ss_ followed by 8 random characters and the
    // suffix, so names made in the same second differ only in the random part.
    return "${System.currentTimeMillis().toDate("yyyy/MM/dd/HH_mm_ss")}_${
        createRandomFileName(
            fileSuffix,
            8
        )
    }"
}

/**
 * 生成一个文件名
 */
fun createRandomFileName(fileSuffix: String?, length: Int = 8): String {
    // For suffix "jpg" and length 8, this gives the eight characters from RandomUtil followed by
    // ".jpg"; a null or empty suffix adds no dot.
    return "${RandomUtil.getRandomString(length)}${if (fileSuffix.isNullOrEmpty()) "" else ".$fileSuffix"}"
}

fun <T : Parcelable> Bundle.getParcelableCompat(key: String, clazz: Class<T>): T? {
    // API 33 added the typed getter; older versions fall back to the deprecated untyped one and
    // cast the result.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, clazz)
    } else {
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        getParcelable<Parcelable>(key) as? T
    }
}

/**
 * 请求读权限
 */
suspend inline fun ComponentActivity.requestReadMediaPermission(): Boolean {
    // From Android 13 the three READ_MEDIA permissions are requested; earlier versions request
    // external storage read and write instead, each with its own rationale text.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        PermissionManager.coRequestAllPermissions(
            this,
            "请授予访问图片、视频、音频等媒体文件的权限，以便应用正常读取媒体文件。",
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO
        )
    } else {
        PermissionManager.coRequestAllPermissions(
            this,
            "请授予读写外部存储权限，以便应用正常读写文件。",
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
}

/**
 * 申请SD读写权限
 */
suspend inline fun ComponentActivity.requestSdRWPermission(): Boolean {
    return PermissionManager.coRequestAllPermissions(
        this,
        "请授予读写外部存储权限，以便应用正常读写文件。",
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
}

/**
 * WRITE_EXTERNAL_STORAGE where it can still be granted. From Android 13 it never is, so it is left
 * out there.
 */
val writeStoragePermissions: Array<String>
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) emptyArray()
    else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * 摄像机、麦克风、SD权限
 */
suspend inline fun ComponentActivity.requestVideoPermission(): Boolean {
    // On Android 13 and later the spread array is empty, so only camera and microphone are
    // requested.
    return PermissionManager.coRequestAllPermissions(
        this,
        "请授予相机、麦克风和存储权限，以便正常使用录像并保存功能",
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        *writeStoragePermissions
    )
}

/**
 * 相机、SD权限
 */
suspend inline fun ComponentActivity.requestQrCodePermission(): Boolean {
    return PermissionManager.coRequestAllPermissions(
        this,
        "请授予相机和存储权限，以便正常使用扫码功能",
        Manifest.permission.CAMERA,
        *writeStoragePermissions
    )
}

suspend fun <R> withTopActivity(block: suspend (FragmentActivity) -> R): R? {
    // Gives null when no activity is present or the present one is not a FragmentActivity; block
    // is then never called.
    LifecycleManager.topActivity.run {
        return if (this.isPresent) {
            (get() as? FragmentActivity)?.let { block(it) }
        } else null
    }
}

/**
 * Non-suspending counterpart of withTopActivity with the same null rules.
 */
inline fun <R> withTopActivitySync(block: (FragmentActivity) -> R) : R? {
    return LifecycleManager.topActivity.run {
        if (this.isPresent) {
            return@run (get() as? FragmentActivity)?.let {
                block(it)
            }
        } else null
    }
}

/**
 * json object的 array 取出 List<String>
 */
fun JSONObject.getArray2List(key: String): List<String>? {
    // Returns null when the key is missing or its value is not a JSON array; an empty array gives
    // an empty list.
    if (!has(key)) return null
    optJSONArray(key)?.let { array ->
        val list = ArrayList<String>()
        for (index in 0 until array.length()) {
            val value = array.getString(index)
            list.add(value)
        }
        return list
    } ?: return null
}

/**
 * 过滤后拼接为 json 数组字符串
 */
fun <T> Iterable<T>.toJsonArray(
    predicate: ((T) -> Boolean)? = null,
    transform: ((T) -> CharSequence)? = null
): String {
    // Elements are written through transform or their own string form and are not quoted. So
    // listOf(1, 2, 3) with predicate { it > 1 } gives "[2,3]", while listOf("a") gives "[a]".
    return predicate?.let { (this.filter(it)).joinToString(",", "[", "]", transform = transform) }
        ?: this.joinToString(",", "[", "]", transform = transform)
}

/**
 * 文件是否存在
 */
fun File?.isExists(): Boolean {
    // A null receiver counts as missing.
    this ?: return false
    if (!exists()) {
        // On Q and later a missing path is also probed as a content URI, but a true result still
        // needs a readable regular file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = Uri.parse(this.absolutePath)
            if (!uri.isExists()) return false
        }
    }
    return this.isFile && this.canRead()
}

/**
 * 生成上级文件夹
 * @param isCreate 是否本身也生成
 * @param isDir 本身是否为文件夹
 */
fun File.create(isCreate: Boolean = true, isDir: Boolean = false): File {
    // Parents are created first so that createNewFile has a directory to write into; a File
    // without a parent skips this step.
    parentFile?.mkdirs()
    if (isCreate && !this.exists()) {
        // Results of mkdirs are not checked and a failing createNewFile is swallowed, so the
        // returned File may still not exist.
        if (isDir) mkdirs() else runCatching { createNewFile() }
    }
    return this
}

/**
 * uri 是否存在
 */
fun Uri.isExists(): Boolean {
    return kotlin.runCatching {
        // Opening a read descriptor and closing it at once tests access; any exception, such as a
        // missing entry or a denied permission, becomes false.
        ContextHolder.get().contentResolver.openAssetFileDescriptor(this, "r")
            .use { return@runCatching (it != null) }
    }.getOrDefault(false)
}

/**
 * isVisible的setVisible
 */
fun View.setVisible(isVisible: Boolean) {
    // Hiding uses GONE, so the view also gives up its layout space; the assignment is skipped when
    // the visibility already matches.
    val visibility = if (isVisible) View.VISIBLE else View.GONE
    if (this.visibility != visibility) {
        this.visibility = visibility
    }
}

/**
 * 转为flow
 */
fun <E : Event> toFlow(block: suspend ProducerScope<E>.() -> Unit): Flow<E> {
    // callbackFlow keeps the producer open only while block suspends, usually in awaitClose.
    // conflate keeps just the newest event when the collector is slow, and flowOn runs the
    // producer on the main thread.
    return callbackFlow(block).conflate().flowOn(Dispatchers.Main)
}

/**
 * 字节数组为null或为空
 */
fun ByteArray?.isNullOrEmpty(): Boolean {
    return this == null || this.isEmpty()
}

fun createFailure(exception: Throwable): Any {
    return Result.Failure(exception)
}

fun <T> Result<T>.onFailure(action: (exception: Throwable) -> Unit): Result<T> {
    // Only a failure runs action; the same Result is returned so calls can be chained.
    exceptionOrNull()?.let {
        action(it)
    }
    return this
}

fun <T> Result<T>.isPath(action: (path: String) -> T): Result<T> {
    // When successful and holding a String, the output of action is stored in result; any other
    // state passes through unchanged.
    if (isSuccess && value is String) {
        result = action(value as String)
    }
    return this
}

suspend fun showMsg(msg: String) {
    // Switches to the main dispatcher before showing, so it can be called from any coroutine
    // context.
    withContext(Dispatchers.Main) { ToastHelper.show(msg) }
}

fun <T> Result<T>.isUri(action: (ins: InputStream) -> T): Result<T> {
    if (isSuccess && value is InputStream) {
        // use closes the stream after action returns, and also when action throws.
        result = (value as InputStream).use(action)
    }
    return this
}
