/*
 * Collects app-wide helpers: coroutine timing wrappers that delay or restart work, a share routine
 * that builds a send intent for text or files and starts it from the top activity, HEIC-to-JPG
 * conversion with copy fallbacks, a converter from camera YUV_420_888 frames to NV21 bytes, and
 * opening a URI with a system viewer. The helpers keep no shared state, and only yuv420ToNv21 is
 * synchronized. The public HEIC entry point tries the content URI first, then falls back to the
 * private path-based overload.
 */
package com.evmedex.im.helper

import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.graphics.Rect
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.camera.core.ImageProxy
import com.fenlenor.android.helper.withTopActivity
import com.fenlenor.extensions.fileSuffix
import com.fenlenor.extensions.isExists
import com.fenlenor.extensions.nameWithoutExtension
import com.fenlenor.extensions.toUri
import com.fenlenor.log.Logger
import com.fenlenor.router.Router
import com.fenlenor.util.CacheFileUtils
import com.fenlenor.util.ContextHolder
import com.fenlenor.utils.FileIOUtils
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Utils {

    /**
     * Each call launches a job that first cancels and waits for the previous job, then waits time
     * ms before running block. If each call passes in the job returned by the call before it, only
     * the last call in a burst reaches block.
     */
    fun CoroutineScope.throttle(
        job: Job? = null,
        time: Long,
        block: suspend () -> Unit
    ): Job {
        return launch {
            job?.cancelAndJoin()
            delay(time)
            block()
        }
    }

    /**
     * Suspends for time ms in the caller's context, then runs block on cxt (main by default) and
     * returns its result.
     */
    suspend fun <R> delay(
        time: Int,
        cxt: CoroutineContext = Dispatchers.Main,
        block: suspend () -> R
    ): R {
        delay(time.toLong())
        return withContext(cxt) {
            block()
        }
    }

    /**
     * The wait runs on IO and block then switches to cxt; cancelling the returned Job during the
     * wait stops block from running.
     */
    fun CoroutineScope.delay(
        time: Long,
        cxt: CoroutineContext = Dispatchers.Main,
        block: suspend () -> Unit
    ): Job {
        return launch(Dispatchers.IO) {
            delay(time)
            withContext(cxt) {
                block()
            }
        }
    }

    /**
     * 分享到
     * @param filePaths 文件路径
     * @param title 分享框标题
     */
    suspend fun share(filePaths: List<String>?, title: String?): Boolean {
        // The block yields null only when there are no files and no title, so the function returns
        // false only then and true whenever a chooser was started.
        val isShared = withTopActivity {
            if (filePaths.isNullOrEmpty()) {
                if (title.isNullOrEmpty()) {
                    null
                } else {
                    val intent = Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, title);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                    val chooser = Intent.createChooser(intent, "分享到");
                    Router.on(chooser).coStartForResult(it)
                    true
                }
            } else {
                val uris = arrayListOf<Uri>()
                // Before the intent is built, each file becomes a URI and read access to it is
                // granted to one fixed external package.
                filePaths.forEachIndexed { _, s ->
                    val uri: Uri = File(s).toUri()
                    it.grantUriPermission("com.tencent.mm", uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    uris.add(uri)
                }
                // Two or more URIs use SEND_MULTIPLE with a wildcard type. A single URI uses SEND
                // with a type looked up from the first path's suffix, so "a.pdf" gives
                // application/pdf and an unknown suffix leaves the type null.
                val shareIt = if (uris.size > 1) {
                    val shareIt = Intent(Intent.ACTION_SEND_MULTIPLE);
                    shareIt.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    shareIt.type = "*/*";
                    shareIt
                } else {
                    val shareIt = Intent(Intent.ACTION_SEND);
                    shareIt.putExtra(Intent.EXTRA_STREAM, uris[0]);
                    val mimeTypeFromExtension = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(filePaths[0].fileSuffix())
                    Logger.e(mimeTypeFromExtension ?: "")
                    shareIt.type = mimeTypeFromExtension
                    shareIt
                }
                // Without these grants the receiving app could not open the URIs; NEW_TASK lets
                // the chooser start outside a task.
                shareIt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                shareIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                // A null or empty title falls back to the default chooser title.
                val chooser = Intent.createChooser(shareIt, title?.takeIf { it.isNotEmpty() } ?: "分享到");
                Router.on(chooser).coStartForResult(it)
                true
            }
        }
        return isShared == true
    }


    /**
     * Errors are printed and never thrown. A JPG is decoded from the URI when possible; otherwise
     * the raw stream is copied to a cache file named after the original, with a .jpg suffix.
     */
    fun convertHEICtoJPG(fileData: FileData): File {
        fileData.uri?.let { uri ->
            if (uri.isExists()) {
                kotlin.runCatching {
                    ContextHolder.get().contentResolver.openInputStream(uri)
                        ?.let { it.heic2SaveJpg(fileData.name.nameWithoutExtension()) }
                }
                    .onFailure { it.printStackTrace() }
                    .getOrNull()?.let { file ->
                        if (file.isExists()) {
                            return file
                        }
                    }
                // This copy writes the stream's bytes unchanged, so no format conversion happens
                // on this path.
                kotlin.runCatching {
                    val file = CacheFileUtils.getCacheFile(fileData.name.nameWithoutExtension() + ".jpg")
                    ContextHolder.get().contentResolver.openInputStream(uri)
                        .use { iis ->  FileIOUtils.writeFileFromIS(file, iis) }
                    file
                }
                    .onFailure { it.printStackTrace() }
                    .getOrNull()
                    ?.let { file ->
                        return file
                    }
            }
        }
        // Reached when the URI is null or missing, or when both URI attempts failed.
        return convertHEICtoJPG(File(fileData.path))
    }


    /**
     * Tries decoding from the file first. Otherwise it copies the file unchanged to a cache file
     * with a .jpg suffix and returns that file.
     */
    private fun convertHEICtoJPG(heicFile: File): File {
        kotlin.runCatching {
            heicFile.inputStream().heic2SaveJpg(heicFile.nameWithoutExtension)
        }
            .onFailure { it.printStackTrace() }
            .getOrNull()?.let { file ->
                if (file.isExists()) {
                    return file
                }
            }
        val file = CacheFileUtils.getCacheFile(heicFile.nameWithoutExtension + ".jpg")
        // An existing target is overwritten. Any copy error is logged.
        kotlin.runCatching { heicFile.copyTo(file, overwrite = true) }
            .onFailure { it.printStackTrace() }
        // If the copy failed, the returned file may not exist.
        return file
    }

    /**
     * Synchronized so concurrent callers convert one frame at a time.
     */
    @Synchronized
    fun yuv420ToNv21(image: ImageProxy): ByteArray {
        val cropRect = image.cropRect
        val planes = image.planes
        val imageWidth = cropRect.width()
        val imageHeight = cropRect.height()

        // YUV_420_888 reports 12 bits per pixel, so a 640x480 crop gives 460800 bytes: 307200 of
        // luma, then 153600 of interleaved chroma.
        val outputBuffer = ByteArray(imageWidth * imageHeight * ImageFormat.getBitsPerPixel(image.format) / 8)
        var channelOffset = 0
        var outputStride = 1
        // Plane 0 (Y) fills the buffer from 0. Plane 2 (V) starts at width*height and plane 1 (U)
        // one byte later, both with stride 2, which gives NV21's V,U order. Any further plane is
        // skipped.
        for (i in planes.indices) {
            when (i) {
                0 -> {
                    channelOffset = 0
                    outputStride = 1
                }
                1 -> {
                    channelOffset = imageWidth * imageHeight + 1
                    outputStride = 2
                }
                2 -> {
                    channelOffset = imageWidth * imageHeight
                    outputStride = 2
                }
                else -> continue
            }
            val plane = planes[i]

            val buffer = plane.buffer

            val rowStride = plane.rowStride
            // strides might not equal width for chroma channels
            val pixelStride = plane.pixelStride

            val length: Int
            val clip : Rect
            // chroma planes are subsampled by two in both directions
            (if (i == 0) cropRect else Rect(cropRect.left / 2, cropRect.top / 2, cropRect.right / 2, cropRect.bottom / 2)).also {
                clip = it
            }
            val rowData = ByteArray(rowStride)
            val clipWidth = clip.width()
            val clipHeight = clip.height()
            // Only luma can take the bulk path, since both chroma planes write with stride 2. The
            // other path reads from a row's first sample to its last, so 320 samples at
            // pixelStride 2 read 639 bytes and never need the row's trailing padding.
            if (pixelStride == 1 && outputStride == 1) {
                length = clipWidth
            } else {
                // do it pixel-by-pixel
                length = (clipWidth - 1) * pixelStride + 1
            }
            for (row in 0 until clipHeight) {
                // Each row's start is found from rowStride, which skips any padding at the end of
                // the previous row.
                buffer.position(((row + clip.top) * rowStride) + (clip.left * pixelStride))

                if (pixelStride == 1 && outputStride == 1) {
                    buffer.get(outputBuffer, channelOffset, length)
                    channelOffset += length
                } else {
                    buffer.get(rowData, 0, length)
                    for (col in 0 until clipWidth) {
                        // Takes every pixelStride-th input byte and writes it to every
                        // outputStride-th output slot.
                        outputBuffer[channelOffset] = rowData[col * pixelStride]
                        channelOffset += outputStride
                    }
                }
            }
        }

        return outputBuffer
    }

    fun openFileBySystem(uri: Uri, type: String, msg: String) {
        // The message is shown only when no viewer activity could be started.
        if(!openFile(ContextHolder.get(), uri, type)) {
            com.fenlenor.util.Utils.showMsg(msg)
        }
    }

    /**
     * Any exception, such as no app handling the type, gives false. NEW_TASK lets a non-activity
     * context start the viewer, and the grant flags give the viewer read access to the URI.
     */
    fun openFile(context: Context, uri: Uri, mimeType: String): Boolean {
        return try {
            //系统调用软件来打开文件
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mimeType)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }

    }
}
