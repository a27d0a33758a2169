package com.evmedex.im.helper

/**
 * One part of a multipart upload: its 1-based part number, where it starts in the file and its length in bytes.
 */
data class FilePart(val index: Int, val offset: Long, val partSize: Long)
