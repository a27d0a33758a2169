/*
 * Fragment base that forwards viewModel states and effects to the render methods once its view
 * exists. Observing with viewLifecycleOwner removes the observers when the view is destroyed, so a
 * recreated view does not get duplicates.
 */
package com.fenlenor.android.mvi

import android.os.Bundle
import android.view.View
import com.fenlenor.android.fragment.BaseFragment

abstract class MviFragment<STATE, EFFECT : Effect, VM : MviViewModel<STATE, EFFECT>> : BaseFragment(),
    MviView<STATE, EFFECT, VM> {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        viewModel.viewStates.observe(viewLifecycleOwner) { viewState ->
            renderViewState(viewState)
        }

        viewModel.viewEffects.observe(viewLifecycleOwner) { viewEffect ->
            renderViewEffect(viewEffect)
        }

    }
}
