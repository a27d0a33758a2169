/*
 * Builds a ColorStateList by adding one state set and one color per call to two parallel lists.
 * build() turns these lists into the arrays that the constructor pairs by index. Because a
 * ColorStateList takes the first matching state set, call order decides priority.
 */
package com.fenlenor.image

import android.content.res.ColorStateList

@DrawableDSL
class ColorStateListBuilder {

    /**
     * Kept in step with colors, since every method adds to both, so index i in each list describes
     * one entry.
     */
    private val stateList: MutableList<IntArray> = mutableListOf()
    private val colors: MutableList<Int> = mutableListOf()

    /**
     * The lambda configures a fresh StateSetBuilder, and its build() result is stored alongside
     * color.
     */
    fun state(color: Int, stateSetInit: StateSetBuilder.() -> Unit) {
        val builder = StateSetBuilder()
        builder.stateSetInit()
        stateList.add(builder.build())
        colors.add(color)
    }

    fun normal(color: Int) {
        stateList.add(StateSetBuilder.normal)
        colors.add(color)
    }

    fun pressed(color: Int) {
        stateList.add(StateSetBuilder.pressed)
        colors.add(color)
    }

    fun unpressed(color: Int) {
        stateList.add(StateSetBuilder.unpressed)
        colors.add(color)
    }

    fun checked(color: Int) {
        stateList.add(StateSetBuilder.checked)
        colors.add(color)
    }

    fun unchecked(color: Int) {
        stateList.add(StateSetBuilder.unchecked)
        colors.add(color)
    }

    fun selected(color: Int) {
        stateList.add(StateSetBuilder.selected)
        colors.add(color)
    }

    fun unselected(color: Int) {
        stateList.add(StateSetBuilder.unselected)
        colors.add(color)
    }

    fun build(): ColorStateList {
        return ColorStateList(stateList.toTypedArray(), colors.toIntArray())
    }

}
