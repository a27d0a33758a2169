package com.fenlenor.http

import com.fenlenor.json.JSON
import com.fenlenor.util.ContextHolder
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

object MimeType {

    /**
     * Loaded from the app assets on the first lookup, so ContextHolder must already hold a context
     * by then.
     */
    private val extension2MimeMap: Map<String, String> by lazy {
        ContextHolder.get().resources.assets.open("mimeType.json").use {
            JSON.fromJSON(it, MutableMap::class.java, String::class.java)
        } as Map<String, String>
    }

    val MEDIA_TYPE_ALL = "*/*".toMediaType()

    /**
     * 获取文件 Url 的后缀名
     * http://files.example/mvc/gms.png => png 直接 ulr 获取
     * http://files.example/mvc/gms.png#asdf => png url#... 获取
     * http://files.example/mvc/gms.png.png#asdf => png.png url#... 获取
     * http://files.example/mvc/gms.png?asdf => png url?... 获取
     * http://files.example/mvc/gms.png.png?asdf => png.png url?... 获取
     */
    fun getFileExtensionFromUrl(url: String): String {
        if (url.isBlank()) return ""
        // '#' is cut before '?', then everything after the first dot of the last segment is kept;
        // e.g. "a/b.tar.gz?x#y" gives "tar.gz", and "a/b" gives "".
        return url.substringBeforeLast('#').substringBeforeLast('?').substringAfterLast('/')
            .substringAfter('.', "")
    }

    /**
     * 获取文件的 ContentType
     */
    fun getMimeTypeFromExtension(extension: String) = extension2MimeMap[extension] ?: ""

    /**
     * @return 指定 mimeType 和 Content-Type 是否相匹配
     */
    fun isMimeTypeMatch(mimeType: MediaType, matchType: MediaType): Boolean {
        if (matchType.type.equals(mimeType.type, true) || matchType.type == "*") {
            if (matchType.subtype.equals(mimeType.subtype, true) || matchType.subtype == "*") {
                return true
            }
        }
        return false
    }

    fun isMimeTypeMatch(mimeType: MediaType, match: String): Boolean {
        return isMimeTypeMatch(mimeType, match.toMediaType())
    }

}
