/*
 * Builds random, date-nested relative file names, creates files and folders, checks whether a path
 * exists, and opens files in outside apps. Opening a File goes through toUri, which makes a
 * FileProvider content URI whose authority is the package name. Uri.openFileBySystem then finds
 * every matching activity, grants each package read access, and starts the intent through Router.
 * isFileExists first checks the file system and, on Android Q and later, also tries the path as a
 * content URI. createFileByDeleteOldFile uses createOrExistsDir to make sure the parent folder
 * exists.
 */
package com.fenlenor.extensions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.RestrictTo
import androidx.core.content.FileProvider
import com.fenlenor.http.MimeType
import com.fenlenor.router.Router
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.RandomUtil
import java.io.File

/**
 * 创建文件名称
 *
 * @param fileSuffix    文件后缀
 * @param flag  标识符
 * @param randomLength  文件名字随机部分长度
 * @param format    日期文件夹格式
 * @param symbol    日期文件夹和文件名中间的符号
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun createFileName(fileSuffix: String?,
                   flag: String = "",
                   randomLength: Int = 8,
                   format: String = "yyyy/MM/dd",
                   symbol: String = "/"): String = buildString {
    // A non-empty flag becomes the leading folder.
    flag.takeIf { it.isNotEmpty() }?.run { append(flag).append("/") }
    format.takeIf { it.isNotEmpty() }?.run {
        // The default pattern contains slashes, so the date itself forms nested folders. Example:
        // flag "img" and suffix "jpg" give "img/<yyyy>/<MM>/<dd>/<8 random chars>.jpg".
        val date = System.currentTimeMillis().toDate(format)
        append(date)
    }
    // symbol is appended even when format is empty, so with an empty flag and format the name
    // begins with symbol.
    append(symbol).append(RandomUtil.getRandomString(randomLength))
    // A null or empty suffix leaves the name with no dot.
    fileSuffix?.takeIf { it.isNotEmpty() }?.run { append(".").append(fileSuffix) }
}

/**
 * 创建文件名称
 *
 * @param fileSuffix    文件后缀
 * @param flag  标识符
 * @param randomLength  文件名字随机部分长度
 * @param format    日期文件夹格式
 * @param symbol    日期文件夹和文件名中间的符号
 * @param projectId 项目id
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun createProjectIdFileName(fileSuffix: String?,
                            flag: String = "",
                            randomLength: Int = 8,
                            format: String = "yyyy/MM/dd",
                            symbol: String = "/",
                            projectId: String = ""): String = buildString {
    flag.takeIf { it.isNotEmpty() }?.run { append(flag).append("/") }
    format.takeIf { it.isNotEmpty() }?.run {
        val date = System.currentTimeMillis().toDate(format)
        append(date)
    }
    // The order is date, then symbol, then an optional projectId folder, then the random part.
    append(symbol)
    projectId.takeIf { it.isNotEmpty() }?.run { append(projectId).append("/") }
    append(RandomUtil.getRandomString(randomLength))
    // "_android" is added only when there is a suffix. Example: projectId "p1" and suffix "jpg"
    // end the name with "p1/<random>_android.jpg".
    fileSuffix?.takeIf { it.isNotEmpty() }?.run { append("_android").append(".").append(fileSuffix) }
}

/**
 * 把当前文件转为Uri
 */
fun File.toUri(): Uri{
    // getUriForFile throws IllegalArgumentException unless the manifest declares a FileProvider
    // with this authority whose paths include this file.
    val context: Context = ContextHolder.get()
    return FileProvider.getUriForFile(context, context.packageName, this@toUri)
}

/**
 * 创建文件或文件夹
 *
 * @param isCreate  是否创建文件或文件夹
 * @param isDir 是否是目录（文件夹）
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun File.create(isCreate: Boolean = true, isDir: Boolean = false): File = apply {
    // Parent folders are made even when isCreate is false. Failures are ignored, and this is
    // returned in every case, so callers must check for existence themselves.
    parentFile?.mkdirs()
    if(isCreate && !this.exists()){
        if(isDir){ this.mkdirs() }
        else runCatching { this.createNewFile() }
    }
}

/**
 * 根据打开文件类型系统自动使用第三方程序打开当前文件
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun File.openFileBySystem(): Boolean = this.toUri().openFileBySystem(MimeType.getMimeTypeFromExtension(this.extension))

/**
 * 根据打开文件类型系统自动使用第三方程序打开当前文件
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun Uri.openFileBySystem(type: String): Boolean{
    val context: Context = ContextHolder.get()
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context.
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(this, type)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // API 33 and above needs the ResolveInfoFlags overload. Both branches use MATCH_ALL so that
    // every matching package gets the grant.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
        val resInfoList = context.packageManager.queryIntentActivities(
            intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong()))
        resInfoList.grantUriPermission(context, this);
    }
    else{
        val resInfoList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        resInfoList.grantUriPermission(context, this);
    }
    return Router.on(intent).start()
}

fun List<ResolveInfo>.grantUriPermission(ctx: Context, uri: Uri){
    // Each handler package gets an explicit read grant on top of the intent flag, so whichever app
    // the user picks can read the URI.
    this.forEach { resolveInfo -> ctx.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
}

/**
 * 判断文件是否存在，存在返回 `true`，否则返回 `false`
 */
fun File?.isFileExists(): Boolean = this?.let { it.exists() || it.absolutePath.isFileExistsApi29() } ?: false

/**
 * 判断文件是否存在，存在返回 `true`，否则返回 `false`
 */
inline fun String?.isFileExists(): Boolean = this.getFile().isFileExists()

/**
 * 根据文件路径获取文件
 */
inline fun String?.getFile(): File? = this?.takeIf { it.isNotEmpty() }?.run { File(this) }


/**
 * Being able to open a read descriptor is the test for existence. Any exception counts as false,
 * and the descriptor is closed at once.
 */
private fun String.isFileExistsApi29(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching {
            val uri = Uri.parse(this)
            val afd = ContextHolder.get()
                .contentResolver
                .openAssetFileDescriptor(uri, "r")
            afd?.close()
            afd != null
        }.getOrDefault(false)
    } else false
}

/**
 * 如果文件存在删除旧文件之后创建新文件
 *
 * @return `true`: 创建成功<br></br>`false`: 创建失败
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun File?.createFileByDeleteOldFile(): Boolean =
    this?.takeIf { (!it.exists() || it.delete()) && it.parentFile.createOrExistsDir() }
        ?.run { runCatching { createNewFile() }.getOrElse { false } }
        ?: false

/**
 * 判断目录是否存在，不存在则判断是否创建成功
 *
 * @return `true`: 存在或创建成功<br></br>`false`: 不存在或创建失败
 */
inline fun File?.createOrExistsDir(): Boolean = this != null && if (exists()) isDirectory else mkdirs()
