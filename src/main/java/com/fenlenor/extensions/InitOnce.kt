package com.fenlenor.extensions

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property that is set exactly once: reading before the first set, or setting twice, throws.
 */
class InitOnce<T : Any> : ReadWriteProperty<Any, T> {

    private var value: T? = null

    override fun getValue(thisRef: Any, property: KProperty<*>): T =
        value ?: throw IllegalStateException("${property.name} is not initialized")

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        check(this.value == null) { "${property.name} is already initialized" }
        this.value = value
    }
}
