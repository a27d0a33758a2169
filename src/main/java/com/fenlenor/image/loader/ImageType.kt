/*
 * Typed wrapper around a format string, with the four known formats kept as companion constants.
 */
package com.fenlenor.image.loader

import kotlin.jvm.JvmInline

@JvmInline
value class ImageType(private val imageType: String) {
    companion object {
        val PNG = ImageType("png")
        val JPEG = ImageType("jpg")
        val GIF = ImageType("gif")
        val WEBP = ImageType("webp")
    }
}
