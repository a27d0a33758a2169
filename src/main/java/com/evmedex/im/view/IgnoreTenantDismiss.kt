/*
 * Cancellation handler used when the dialog is dismissed; it discards the cause.
 */
package com.evmedex.im.view

internal object IgnoreTenantDismiss : Function1<Throwable, Unit> {
    override fun invoke(cause: Throwable) = Unit
}
