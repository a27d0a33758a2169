/*
 * Decodes a span of hexadecimal characters into bytes, two characters per byte.
 */
package com.fenlenor.extensions

fun String.hex2ByteArray(offset: Int = 0, length: Int = this.length): ByteArray {
    require(isHexNumber(offset, length)) { "${substring(offset, offset + length)} is not HEX" }
    val result = ByteArray(length / 2)
    for (i in result.indices) {
        val idx = offset + i * 2
        // The first character of each pair fills the high four bits and the second fills the low
        // four.
        result[i] = ((this[idx].hex2Int() shl 4) or this[idx + 1].hex2Int()).toByte()
    }
    return result
}
