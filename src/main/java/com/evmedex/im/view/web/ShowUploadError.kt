/*
 * Shows an upload-failure message followed by the throwable's message, which reads "null" when the
 * throwable has none.
 */
package com.evmedex.im.view.web

import com.fenlenor.util.Utils

private fun showUploadError(it: Throwable) {
    Utils.showMsg("上传失败:" + it.message)
}
