/*
 * Marks the RecyclerView builder classes so nested DSL blocks cannot implicitly use outer
 * receivers.
 */
package com.fenlenor.android.widget.recyclerView

import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@DslMarker
@Target(AnnotationTarget.TYPE,AnnotationTarget.CLASS)
annotation class RecyclerViewMarker
