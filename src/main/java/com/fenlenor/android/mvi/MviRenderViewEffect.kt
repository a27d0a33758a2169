/*
 * Contract for views that react to one-off effects of a given type.
 */
package com.fenlenor.android.mvi

interface MviRenderViewEffect<in EFFECT : Effect> {

    fun renderViewEffect(effect: EFFECT)
}
