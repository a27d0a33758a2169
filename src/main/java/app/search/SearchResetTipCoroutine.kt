/*
 * Sends tip 0 to the builder's callback when both are non-null.
 */
package app.search

import com.ai.face.faceSearch.search.FaceSearchEngine

/**
 *
 * 搜索重置提示
 *
 */
suspend fun searchResetTipCoroutine(searchProcess: FaceSearchEngine) {
    searchProcess.searchProcessBuilder?.callBack?.onProcessTips(0)
}
