package com.fenlenor.coroutines

import kotlinx.coroutines.channels.SendChannel

/**
 * Offers [element] without suspending; a full or closed channel drops it instead of throwing, so a view
 * listener that fires after its flow was cancelled does no harm.
 * @return whether the element was sent
 */
fun <E> SendChannel<E>.safeOffer(element: E): Boolean =
    runCatching { trySend(element).isSuccess }.getOrDefault(false)
