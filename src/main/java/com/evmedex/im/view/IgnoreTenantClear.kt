/*
 * Cancellation handler used when the clear button resumes; it discards the cause.
 */
package com.evmedex.im.view

internal object IgnoreTenantClear : Function1<Throwable, Unit> {
    override fun invoke(cause: Throwable) = Unit
}
