/*
 * Contract for views that draw a state value of a given type.
 */
package com.fenlenor.android.mvi

interface MviRenderViewState<in STATE> {

    fun renderViewState(state: STATE)
}
