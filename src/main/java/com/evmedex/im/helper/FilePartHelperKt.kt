@file:JvmName("FilePartHelperKt")

package com.evmedex.im.helper

/**
 * 每个分片 1Mb
 */
private const val PART_SIZE: Long = 1024 * 1024
