package com.fenlenor.utils

import android.media.MediaScannerConnection
import com.fenlenor.extensions.createFileByDeleteOldFile
import com.fenlenor.extensions.createOrExistsDir
import com.fenlenor.extensions.isFileExists
import com.fenlenor.util.ContextHolder
import java.io.File

/**
 * 文件操作
 */
object FileUtils {

    fun isFileExists(file: File?): Boolean = file.isFileExists()

    fun createFileByDeleteOldFile(file: File?): Boolean = file.createFileByDeleteOldFile()

    /**
     * Copies [src] over [dest]; false when src is missing or the copy fails.
     */
    fun copy(src: File?, dest: File?): Boolean {
        if (src == null || dest == null || !src.isFile || !dest.parentFile.createOrExistsDir()) return false
        return runCatching { src.copyTo(dest, overwrite = true); true }.onFailure { it.printStackTrace() }.getOrDefault(false)
    }

    /**
     * 通知系统扫描文件，使其出现在相册中
     */
    fun notifySystemToScan(file: File?) {
        if (file == null || !file.exists()) return
        MediaScannerConnection.scanFile(ContextHolder.get(), arrayOf(file.absolutePath), null, null)
    }
}
