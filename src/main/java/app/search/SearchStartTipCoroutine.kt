/*
 * Sends tip 0 to the builder's callback, skipped when either is null.
 */
package app.search

import com.ai.face.faceSearch.search.FaceSearchEngine

/**
 *
 * 搜索开始提示
 *
 */
suspend fun searchStartTipCoroutine(searchProcess: FaceSearchEngine) {
    searchProcess.searchProcessBuilder?.callBack?.onProcessTips(0)
}
