/*
 * Fixes MviViewModel's effect type to Effect, leaving only STATE open.
 */
package com.fenlenor.android.mvi

abstract class BaseMviViewModel<STATE>(initialState: STATE) : MviViewModel<STATE, Effect>(initialState)
