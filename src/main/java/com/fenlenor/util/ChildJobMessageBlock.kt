/*
 * Shows a per-item download message built from the result, its image flag and the item's index,
 * unless the call is a retry.
 */
package com.fenlenor.util

private class ChildJobMessageBlock(
    private val index: Int
) {

    suspend operator fun invoke(
        resultInfo: ResultInfo,
        retryException: Boolean,
        it: String
    ) {
        // On a retry no message is shown, so each item's message appears once.
        if (!retryException)
            Utils.showMsg(DownloadManager.getMessage(it, resultInfo.isImage, index))

    }
}
