/*
 * Collects adapter settings in a DSL-style builder, where every call registers directly on one
 * ComponentAdapter created with the builder. build returns that same instance, so calls made after
 * build still change it.
 */
package com.fenlenor.android.widget.recyclerView

import android.content.Context
import android.view.View
import kotlin.reflect.KClass

@RecyclerViewMarker
class ComponentAdapterBuilder {

    private val mAdapter = ComponentAdapter()

    fun <T : Any> diff(clazz: KClass<T>, init: DiffCallbackBuilder<T>.() -> Unit) {
        // The init block configures a DiffCallbackBuilder, and the callback it builds is
        // registered for clazz.
        val builder = DiffCallbackBuilder<T>().apply(init)
        mAdapter.diff(clazz, builder.build())
    }

    inline fun <reified T : Any> diff(noinline init: DiffCallbackBuilder<T>.() -> Unit) = diff(T::class, init)

    fun header(factory: (Context) -> View) {
        mAdapter.setHeaderViewFactory(factory)
    }

    fun footer(factory: (Context) -> View) {
        mAdapter.setFooterViewFactory(factory)
    }

    fun <T : Any> itemView(clazz: KClass<T>, factory: () -> ComponentView<T>) {
        mAdapter.addComponentViewFactory(clazz, factory)
    }

    inline fun <reified T : Any> itemView(noinline factory: () -> ComponentView<T>) = itemView(T::class, factory)

    fun setData(data: List<Any>) {
        mAdapter.setData(data)
    }

    fun build() = mAdapter
}
