package com.ai.face.faceSearch.search

import app.search.LiveSearchProcess
import app.search.StaticSearchProcess

/**
 * Picks the engine's search process: N_SEARCH_1 gets a LiveSearchProcess, every other type gets a
 * StaticSearchProcess, and both are built from the same builder.
 */
class SearchProcessInitializer(private val engine: FaceSearchEngine, private val builder: SearchProcessBuilder) {

    fun initialize() {
        engine.faceSearchProcess = if (builder.searchType == SearchProcessBuilder.SearchType.N_SEARCH_1) LiveSearchProcess(builder) else StaticSearchProcess(builder)
    }
}
