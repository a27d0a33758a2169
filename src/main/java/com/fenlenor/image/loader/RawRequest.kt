/*
 * Reads a raw resource fully into memory, treating path as the numeric resource id; a non-numeric
 * path throws NumberFormatException.
 */
package com.fenlenor.image.loader

import com.fenlenor.util.ContextHolder

class RawRequest : Request {

    override fun load(path: String): ByteArray {
        ContextHolder.get().resources.openRawResource(path.toInt())
            .use {
                return it.readBytes()
            }
    }
}
