/*
 * Builds property delegates: a Preference made from a context, a name and a default value, and an
 * InitOnce.
 */
package com.fenlenor.extensions

import android.content.Context
import kotlin.properties.ReadWriteProperty

object DelegateExt {

  fun <T : Any> preference(context: Context, name: String, defaultValue: T) = synchronized(name) {
    Preference(context, name, defaultValue)
  }

  fun <T : Any> initOnce(): ReadWriteProperty<Any, T> = InitOnce()

}
