/*
 * Cancellation handler used when the confirm button resumes; it discards the cause.
 */
package com.evmedex.im.view

internal object IgnoreTenantCancel : Function1<Throwable, Unit> {
    override fun invoke(cause: Throwable) = Unit
}
