package com.ai.face.base.baseImage

import java.io.File

/**
 * 人脸图片的存储目录
 */
class FileStorage(private val dirPath: String) {
    /**
     * 目录下名为 fileName 的文件（目录不存在时创建）；无法创建目录时返回 null
     */
    fun createTempFile(fileName: String): File? {
        val dir = File(dirPath)
        if (!dir.isDirectory && !dir.mkdirs()) return null
        return File(dir, fileName)
    }
}
