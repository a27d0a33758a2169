/*
 * Shows msg through Utils.showMsg, using an empty string when msg is null.
 */
package com.evmedex.im.view

import com.fenlenor.util.Utils

internal class ShowToastWork(private val msg: String?) {
    suspend fun run() {
        Utils.showMsg(msg ?: "")
    }
}
