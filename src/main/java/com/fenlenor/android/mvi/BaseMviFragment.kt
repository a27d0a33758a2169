package com.fenlenor.android.mvi

import android.app.Activity
import android.content.Intent
import com.fenlenor.android.helper.ToastHelper

/**
 * The fragment of a [BaseMviViewModel]: renders the common effects; a subclass renders its own effects
 * and passes the rest to super.
 */
abstract class BaseMviFragment<STATE, VM : BaseMviViewModel<STATE>> : MviFragment<STATE, Effect, VM>() {

    override fun renderViewEffect(effect: Effect) {
        when (effect) {
            is CommonViewEffect.ToastEffect -> ToastHelper.show(effect.msg)
            is CommonViewEffect.FinishEffect -> activity?.run {
                // A bundle means RESULT_OK with its extras, no bundle RESULT_CANCELED; the host activity finishes.
                effect.bundle?.let { setResult(Activity.RESULT_OK, Intent().putExtras(it)) }
                    ?: setResult(Activity.RESULT_CANCELED)
                finish()
            }
            // A fragment has no loading dialog of its own.
            else -> Unit
        }
    }
}
