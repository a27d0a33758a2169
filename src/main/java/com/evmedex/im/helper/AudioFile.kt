/*
 * Holds a recorded audio file and its duration, which AudioRecordHelper.stop sets in whole
 * seconds.
 */
package com.evmedex.im.helper

import java.io.File

data class AudioFile(var file: File, var time: Long)
