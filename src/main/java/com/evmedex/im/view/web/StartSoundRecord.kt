/*
 * Starts audio recording and passes the Boolean result to the handler, both as a flag and as text.
 */
package com.evmedex.im.view.web

import com.evmedex.im.helper.AudioRecordHelper

suspend fun WebHelper.startSoundRecord(handler: (Boolean, String) -> Unit) {
    val value = AudioRecordHelper.start()
    handler(value, value.toString())
}
