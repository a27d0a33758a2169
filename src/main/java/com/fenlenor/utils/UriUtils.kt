package com.fenlenor.utils

import android.net.Uri
import com.fenlenor.extensions.realPath
import java.io.File

/**
 * Uri 转换
 */
object UriUtils {

    /**
     * The file that [uri] points at, or null when no path can be worked out.
     */
    fun uri2File(uri: Uri): File? = uri.realPath.takeIf { it.isNotEmpty() }?.let { File(it) }
}
