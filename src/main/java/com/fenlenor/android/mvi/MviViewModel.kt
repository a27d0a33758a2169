/*
 * Keeps the current state in LiveData seeded with initialState and sends effects through a
 * SingleLiveData. Views observe the read-only viewStates and viewEffects, while subclasses write
 * through viewState and setViewEffect.
 */
package com.fenlenor.android.mvi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenlenor.android.jetpack.liveData.SingleLiveData
import com.fenlenor.android.jetpack.liveData.safeSetValue

abstract class MviViewModel<STATE, EFFECT : Effect>(initialState: STATE) : ViewModel() {

    private val mViewStates: MutableLiveData<STATE> = MutableLiveData(initialState)

    private val mViewEffects: SingleLiveData<EFFECT> = SingleLiveData()

    val viewStates: LiveData<STATE> = mViewStates

    val viewEffects: LiveData<EFFECT> = mViewEffects

    /**
     * Throws when the stored value is null, for example when STATE is nullable and null was set.
     */
    var viewState: STATE
        get() = viewStates.value ?: throw IllegalStateException("viewState was queried before being initialized")
        set(value) {
            mViewStates.safeSetValue(value)
        }

    protected val viewEffect: EFFECT
        get() = viewEffects.value ?: throw IllegalStateException("viewEffect was queried before being initialized or effect is handled")

    open fun setViewEffect(value: EFFECT) {
        mViewEffects.safeSetValue(value)
    }
}
