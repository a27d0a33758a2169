package com.fenlenor.utils

import com.fenlenor.extensions.createOrExistsDir
import java.io.File
import java.io.InputStream

/**
 * 文件读写
 */
object FileIOUtils {

    fun writeFileFromIS(filePath: String, inputStream: InputStream?): Boolean = writeFileFromIS(File(filePath), inputStream)

    /**
     * Writes the whole stream over [file] and closes the stream; false when there is no stream or writing fails.
     */
    fun writeFileFromIS(file: File?, inputStream: InputStream?): Boolean {
        if (file == null || inputStream == null || !file.parentFile.createOrExistsDir()) return false
        return inputStream.use { input ->
            runCatching { file.outputStream().use { input.copyTo(it) }; true }
                .onFailure { it.printStackTrace() }.getOrDefault(false)
        }
    }
}
