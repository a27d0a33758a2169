package com.fenlenor.android.mvi

/**
 * Same contract as MviRenderViewState, declared as a standalone interface.
 */
interface Renderable<in STATE> {
    /**
     * Render view state.
     */
    fun renderViewState(state: STATE)
}
