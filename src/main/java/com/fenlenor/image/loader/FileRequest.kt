/*
 * Reads a whole file at a filesystem path into memory; a missing file throws
 * FileNotFoundException.
 */
package com.fenlenor.image.loader

import java.io.FileInputStream

internal class FileRequest : Request {
    override fun load(path: String): ByteArray {
        return FileInputStream(path).use {
            it.readBytes()
        }
    }
}
