package com.fenlenor.util

import java.io.File

/**
 * 结果
 *
 */
data class ResultInfo(
    var file: File? = null,
    var fileName: String = "", // 文件名
    var suffix: String = "", // 后缀名
    var isImage: Boolean = false,
    var isGif: Boolean = false,
    var throwable: Throwable? = null,
    var isBatch: Boolean = false
) {
    /**
     * 获取文件
     */
    val saveFile: File
        get() = file ?: CacheFileUtils.getDownloadFile(fileName)

}
