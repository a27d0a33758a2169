/*
 * Activity base that builds its view through createView, then forwards each state and effect from
 * viewModel to the render methods, tied to the activity lifecycle.
 */
package com.fenlenor.android.mvi

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

@SuppressLint("Registered")
abstract class MviActivity<STATE, EFFECT : Effect, VM : MviViewModel<STATE, EFFECT>> : AppCompatActivity(),
    MviView<STATE, EFFECT, VM> {

    /**
     * Subclasses cannot override this and hook in only through createView; viewModel must be ready
     * by the time this runs.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(createView(savedInstanceState))

        viewModel.viewStates.observe(this) { viewState ->
            renderViewState(viewState)
        }

        viewModel.viewEffects.observe(this) { viewEffect ->
            renderViewEffect(viewEffect)
        }
    }

    protected abstract fun createView(savedInstanceState: Bundle?): View

}
