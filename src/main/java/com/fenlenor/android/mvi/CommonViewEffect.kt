/*
 * Effects shared across screens: show or hide a loading dialog, show a toast, or finish with an
 * optional Bundle.
 */
package com.fenlenor.android.mvi

import android.os.Bundle

/**
 * ViewEffect
 */
sealed interface CommonViewEffect : Effect {
    object ShowLoadingDialogEffect : CommonViewEffect

    object DismissLoadingDialogEffect : CommonViewEffect

    data class ToastEffect(
        val msg: CharSequence
    ) : CommonViewEffect

    /**
     * JvmOverloads gives Java callers a no-argument constructor that passes a null bundle.
     */
    data class FinishEffect @JvmOverloads constructor(
        val bundle: Bundle? = null
    ) : CommonViewEffect
}
