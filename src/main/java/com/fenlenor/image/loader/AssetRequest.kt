/*
 * Reads an entire file from the application's assets into a byte array, closing the stream when
 * done.
 */
package com.fenlenor.image.loader

import com.fenlenor.util.ContextHolder

internal class AssetRequest : Request {
    override fun load(path: String): ByteArray {
        return ContextHolder.get().assets.open(path)
            .use {
                it.readBytes()
            }
    }
}
