/*
 * Helpers for file naming, file checks, URL query editing, HEIC-to-JPEG conversion, runtime
 * permission requests and JSON field lookup, most of them extension functions. The permission
 * helpers are suspend functions that return the result of
 * PermissionManager.coRequestAllPermissions, so they must be called from a coroutine. The
 * permissions they request depend on the SDK level. toFileData builds a FileData from a File, sets
 * its objectName through createName, and sets its size only when the file is a readable regular
 * file.
 */
package com.evmedex.im.helper

import android.Manifest
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.icu.util.Calendar
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import androidx.activity.ComponentActivity
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.extensions.createProjectIdFileName
import com.fenlenor.extensions.isFileExists
import com.fenlenor.extensions.toUri
import com.fenlenor.image.save
import com.fenlenor.util.CacheFileUtils
import com.evmedex.im.model.MimeType
import java.io.File
import java.io.InputStream
import kotlin.random.Random
import org.json.JSONObject

/**
 * Passes 32 and the "yyyy/MM/dd" pattern to createProjectIdFileName, along with the caller's
 * suffix, flag and projectId.
 */
fun createRandomFileName(
    fileSuffix: String?,
    flag: String = "PreLoan",
    projectId: String
) = createProjectIdFileName(fileSuffix, flag, 32, "yyyy/MM/dd",projectId =  projectId)

/**
 * True only when the library check passes and the path is also a regular file the process can
 * read, so directories give false.
 */
fun String.isExists(): Boolean {
    val path = this
    if (path.isFileExists()) {
        val file = File(path)
        return file.isFile && file.canRead()
    }
    return false
}

fun File.isExists() = isFileExists() && isFile && canRead()

/**
 * Compares the whole string without case, so it expects a bare extension: "HEIC" gives true,
 * ".heic" gives false.
 */
fun String.isHEIC(): Boolean {
    return "heic" == this.lowercase()
}

/**
 * "a?x=1" with k=v gives "a?k=v&x=1", and "a" gives "a?k=v". An existing "?k=" or "&k=" returns
 * the string unchanged. replace acts on every "?" in the string.
 */
fun String.appendParams(key: String, value: String): String {
    return if (contains("?$key=") || contains("&$key=")){
        this
    }else if (contains("?")){
        replace("?", "?$key=$value&")
    }else{
        "$this?$key=$value"
    }
}

/**
 * Calendar months start at 0, hence the +1. The parts are not zero-padded, and the Random int can
 * be negative, which adds a '-' to the name.
 */
fun createRandomName(): String {
    return "${Calendar.getInstance().get(Calendar.YEAR)}${Calendar.getInstance().get(Calendar.MONTH) + 1}${
        Calendar.getInstance().get(Calendar.DAY_OF_MONTH)}${Random.nextInt()}"
}

/**
 * use closes the stream as soon as decoding ends. The decoded bitmap is written as JPEG to the
 * cache file, and recycled whether or not that succeeds.
 */
fun InputStream.heic2SaveJpg(heicFileName: String) = use { BitmapFactory.decodeStream(it) }?.run {
    // check turns a false from save into a failure, so the result is null when decoding or saving
    // fails. It is the cache File otherwise.
    runCatching<File> { CacheFileUtils.getCacheFile("$heicFileName.jpg").also { check(save(it, Bitmap.CompressFormat.JPEG)) } }
        .onFailure { if (!isRecycled) com.fenlenor.util.Utils.recycle(this) }
        .getOrNull().apply { if (!this@run.isRecycled) com.fenlenor.util.Utils.recycle(this@run) }
}

fun File.openFileBySystem() {
    val upperExtension = extension.uppercase()
    // The failure message names the uppercased extension, while the MIME lookup gets the extension
    // as is.
    Utils.openFileBySystem(
        toUri(),
        MimeType.getMimeTypeFromExtension(extension),
        "${upperExtension}文件打开失败，请安装${upperExtension}阅读器后重试"
    )
}

suspend fun ComponentActivity.requestJPushPermission() = PermissionManager.coRequestAllPermissions(
    this,
    "请授予手机状态权限,以便正常使用登录相关功能",
    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE
)

suspend fun ComponentActivity.requestAllMediaPermission(): Boolean {
    return when {
        // API 33 and above ask for the three granular media permissions instead of the storage
        // ones.
        SDK_INT >= TIRAMISU -> PermissionManager.coRequestAllPermissions(
            this,
            "请授予读写外部存储权限，以便应用正常读写文件。",
            READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_AUDIO
        )

        // Android 10至12版本，请求读取存储权限
        SDK_INT >= Build.VERSION_CODES.Q -> {
            PermissionManager.coRequestAllPermissions(
                this,
                "请授予外部存储权限，以便应用正常读写文件。",
                READ_EXTERNAL_STORAGE
            )
        }
        else -> {
            // Android 10以下版本，请求读写存储权限
            PermissionManager.coRequestAllPermissions(
                this,
                "请授予外部存储权限，以便应用正常读写文件。",
                READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE
            )
        }
    }
}

/**
 * Below API R, WRITE_EXTERNAL_STORAGE is spread into the request alongside CAMERA. From R on, only
 * CAMERA is asked for.
 */
suspend fun ComponentActivity.requestCameraPermission() = PermissionManager.coRequestAllPermissions(
    this,
    "请授予相机权限，以便应用正常使用相机功能。",
    Manifest.permission.CAMERA,
    *if (SDK_INT < Build.VERSION_CODES.R) arrayOf(WRITE_EXTERNAL_STORAGE) else emptyArray()
)

/**
 * Only the first name the object has is used, and later names are not tried even if the getter
 * throws. A thrown exception is printed and gives null, as does having none of the names.
 */
inline fun <reified T> getJsonValue(jsonObj: JSONObject, names: Array<String>, getter: JSONObject.(String) -> T) =
    names.firstOrNull { jsonObj.has(it) }
        ?.let { runCatching { jsonObj.getter(it) } }
        ?.onFailure { it.printStackTrace() }
        ?.getOrNull()

/**
 * The call form of the callers: obj.getJsonValue("a", "b") { json, name -> ... }.
 */
@JvmName("getJsonValueOf")
inline fun <reified T> JSONObject.getJsonValue(vararg names: String, crossinline getter: (JSONObject, String) -> T) =
    getJsonValue(this, arrayOf(*names)) { getter(this, it) }

/**
 * 将File转换为FileData
 * @receiver File
 * @param flag String
 * @param projectId String
 */
fun File.toFileData(flag: String = "PreLoan", projectId: String = "") =
    FileData(
        absolutePath,
        mimeType = MimeType.getMimeTypeFromExtension(extension),
        name = name,
        flag = flag,
        projectId = projectId,
    ).createName(extension).apply {
        // The size stays 0 unless the file is a readable regular file.
        if (isExists()) size = length()
    }

@Suppress("DEPRECATION")
fun Activity.overridePendingTransitionCompat(overrideType: Int) {
    // From API 34, overrideType goes to overrideActivityTransition with no animations. Below that,
    // overrideType is ignored.
    if (SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        overrideActivityTransition(overrideType, 0, 0)
    } else {
        overridePendingTransition(0, 0)
    }
}
