/*
 * A loading, error or content state; Nothing in unused slots lets Loading fit any LceViewState
 * type.
 */
package com.fenlenor.android.mvi

sealed class LceViewState<out C, out E> {

    object Loading : LceViewState<Nothing, Nothing>()

    data class Error<out E>(val info: E) : LceViewState<Nothing, E>()

    data class Content<out C>(val data: C) : LceViewState<C, Nothing>()
}
