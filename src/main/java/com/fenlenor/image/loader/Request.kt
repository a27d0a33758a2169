package com.fenlenor.image.loader

/**
 * Reads the bytes of an image from one kind of source.
 */
interface Request {
    fun load(path: String): ByteArray
}
