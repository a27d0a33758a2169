package com.evmedex.im.helper

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.fenlenor.util.ContextHolder
import java.io.File
import java.io.InputStream

/**
 * A path takes precedence over a Uri. Anything thrown here becomes the "读取文件失败" failure.
 */
fun <T> FileData.withContent(): FileDataContent<T> {
    return runCatching {
        val createFailure = if (isPath()) {
            // 直接路径
            FileDataContent.path<T>(path)
        } else if (isUri()) {
            FileDataContent.uri<T>(uri!!)
        } else {
            FileDataContent.failure(NullPointerException("文件不存在"))
        }
        createFailure
    }.getOrDefault(FileDataContent.failure(NullPointerException("读取文件失败")))
}

fun createF(exception: Throwable): Any {
    return FileDataContent.Failure<Any>(exception)
}

/**
 * Returns milliseconds. An error or missing metadata gives 0.
 */
fun getVideoDuration(file: FileData): Long {
    val mediaRetriever = MediaMetadataRetriever()
    val duration = runCatching {
        file.withContent<Any>().run {
            isPath { mediaRetriever.setDataSource(it) }
            isUri {
                mediaRetriever.setDataSource(ContextHolder.get(), it)
            }
        }
        val extractMetadata =
            mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        extractMetadata?.toLong() ?: 0L
    }.getOrElse {
        0L
    }
    // Because runCatching catches everything above, release runs on failure too.
    mediaRetriever.release()
    return duration
}

fun <T> FileDataContent<T>.onFailure(action: (Throwable) -> Unit): FileDataContent<T> {
    exceptionOrNull()?.let(action)
    return this
}

/**
 * Runs only for a successful String value, and the action's return replaces the stored result.
 */
fun <T> FileDataContent<T>.isPath(action: (path: String) -> T): FileDataContent<T> {
    if (this.isSuccess() && value is String) {
        val r = action(value)
        setResult(r)
    }
    return this
}

fun <T> FileDataContent<T>.isUri(action: (uri: Uri) -> T): FileDataContent<T> {
    if (this.isSuccess() && value is Uri) {
        val r = action(value)
        setResult(r)
    }
    return this
}

@Suppress("UNCHECKED_CAST")
fun <T> FileDataContent<T>.withInput(action: (input: InputStream) -> T): FileDataContent<T> {
    if (this.isSuccess() && value is Uri) {
        val result = ContextHolder.get().contentResolver.openInputStream(value)?.use(action)
        setResult(result as T)
    }
    return this
}

fun <T> FileDataContent<T>.withFile(action: (file: File) -> T): FileDataContent<T> {
    if (this.isSuccess() && value is String) {
        action(File(value)).let {
            setResult(it)
        }
    }
    return this
}
