/*
 * Pairs state and effect rendering with the view model that supplies both.
 */
package com.fenlenor.android.mvi

interface MviView<STATE, EFFECT : Effect, out VM : MviViewModel<STATE, EFFECT>> : MviRenderViewState<STATE>,
    MviRenderViewEffect<EFFECT> {
    val viewModel: VM
}
