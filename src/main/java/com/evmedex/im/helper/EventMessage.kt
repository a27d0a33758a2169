/*
 * Event payload made of a tag string and an optional message of any type, which is null by
 * default.
 */
package com.evmedex.im.helper

data class EventMessage(
    val tag: String,
    val message: Any? = null
)
