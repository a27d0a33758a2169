/*
 * Maps between MIME types and file extensions through Android's MimeTypeMap, and tests a MIME
 * string by its top-level type.
 */
package com.evmedex.im.model

import android.webkit.MimeTypeMap

object MimeType {

    /**
     * 根据[ContentType]获取文件后缀
     */
    fun getFileExtension(mimeType: String): String? {
        val map = MimeTypeMap.getSingleton()
        return map.getExtensionFromMimeType(mimeType)
    }

    /**
     * 根据文件后缀，获取[ContentType]
     */
    fun getMimeTypeFromExtension(extension: String): String {
        val map = MimeTypeMap.getSingleton()
        return map.getMimeTypeFromExtension(extension) ?: "*/*"
    }

    /**
     * The prefix test is case-sensitive, so "Image/png" does not count as an image.
     */
    fun String.isImage(): Boolean {
        return startsWith("image/")
    }

    fun String.isVideo(): Boolean {
        return startsWith("video/")
    }

}
