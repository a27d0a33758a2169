/*
 * Reads all bytes behind a content URI string through the content resolver, throwing
 * NullPointerException when the resolver returns no stream.
 */
package com.fenlenor.image.loader

import android.net.Uri

import com.fenlenor.util.ContextHolder

internal class ContentRequest : Request {
    override fun load(path: String): ByteArray {
        val inputStream = ContextHolder.get().contentResolver.openInputStream(Uri.parse(path))
            ?: throw NullPointerException("$path inputStream is null")
        return inputStream.use {
            it.readBytes()
        }
    }
}
