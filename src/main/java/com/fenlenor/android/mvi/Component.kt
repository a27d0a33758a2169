package com.fenlenor.android.mvi

import android.content.Context
import android.view.View
import android.view.ViewGroup

interface Component {

    /**
     * 通过上下文创建子视图
     *
     * @param ctx 上下文
     * @return 视图
     */
    fun createView(ctx: Context): View

    /**
     * 将新组件添加到 ViewGroup 中
     *
     * @receiver ViewGroup
     * @param createSubComponent 创建子组件
     * @param subComponentInit 创建子组件，子视图属性
     */
    fun <V : ViewGroup, Sub : Component> V.subComponent(
        createSubComponent: () -> Sub,
        subComponentInit: (Sub, View) -> Unit = { _, _ -> }
    ): Sub {
        val subComponent = createSubComponent()
        // The view is built with the receiver ViewGroup's context.
        val view = subComponent.createView(context)
        // Init runs before addView, so view properties are set before the view is attached.
        subComponentInit(subComponent, view)
        addView(view)
        return subComponent
    }
}
