/*
 * Extension functions give RecyclerView a builder-style setup: linear and grid install a layout
 * manager and return it, componentAdapter installs the adapter built from its block, and divider
 * and group run their builders to add decorations.
 */
package com.fenlenor.android.widget.recyclerView

import android.annotation.SuppressLint
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 线性布局
 */
@SuppressLint("WrongConstant")
fun RecyclerView.linear(orientation:Int = RecyclerView.VERTICAL,reverseLayout:Boolean = false) = LinearLayoutManager(context,orientation,reverseLayout).also {
    layoutManager = it
}

/**
 * 网格布局
 */
@SuppressLint("WrongConstant")
fun RecyclerView.grid(spanCount:Int,orientation:Int = RecyclerView.VERTICAL,reverseLayout:Boolean = false) = GridLayoutManager(context,spanCount,orientation,reverseLayout).also {
    layoutManager = it
}

// ComponentAdapter
fun RecyclerView.componentAdapter(init:ComponentAdapterBuilder.() -> Unit): ComponentAdapter {
    // The whole init block runs before build, so the adapter is complete when it is assigned.
    val componentAdapter = ComponentAdapterBuilder().apply(init).build()
    adapter = componentAdapter
    return componentAdapter
}

// 分割线
fun RecyclerView.divider(init:DividerBuilder.() -> Unit) {
    DividerBuilder().apply(init).build(this)
}

// 分组装饰
fun RecyclerView.group(init:GroupBuilder.() -> Unit) {
    // The typed group callbacks read the adapter only when they are called, so group may come
    // before componentAdapter.
    GroupBuilder(this).apply(init).build()
}
