/*
 * Builds the int arrays of Android state attributes that StateListDrawable items are matched
 * against, either as fixed companion sets or from boolean flags.
 */
package com.fenlenor.image

@DrawableDSL
class StateSetBuilder {

    companion object {
        val normal = intArrayOf()
        val pressed = intArrayOf(android.R.attr.state_pressed)
        val checked = intArrayOf(android.R.attr.state_checked)
        val selected = intArrayOf(android.R.attr.state_selected)

        /**
         * Negated attributes require the state to be absent; build never produces these, and only
         * the companion offers them.
         */
        val unpressed = intArrayOf(-android.R.attr.state_pressed)
        val unchecked = intArrayOf(-android.R.attr.state_checked)
        val unselected = intArrayOf(-android.R.attr.state_selected)
    }

    /**
     * Every flag defaults to false, and a false flag adds no requirement, so it leaves that state
     * unconstrained.
     */
    var activated: Boolean = false

    var checkable: Boolean = false

    var checked: Boolean = false

    var enabled: Boolean = false

    var focused: Boolean = false

    var hovered: Boolean = false

    var selected: Boolean = false

    var pressed: Boolean = false

    var windowFocused: Boolean = false


     // Only the states that are set stay in the result
     fun build(): IntArray {
         val stateSet = intArrayOf(
             if (pressed) android.R.attr.state_pressed else -android.R.attr.state_pressed,
             if (focused) android.R.attr.state_focused else -android.R.attr.state_focused,
             if (hovered) android.R.attr.state_hovered else -android.R.attr.state_hovered,
             if (selected) android.R.attr.state_selected else -android.R.attr.state_selected,
             if (checkable) android.R.attr.state_checkable else -android.R.attr.state_checkable,
             if (checked) android.R.attr.state_checked else -android.R.attr.state_checked,
             if (activated) android.R.attr.state_activated else -android.R.attr.state_activated,
             if (windowFocused) android.R.attr.state_window_focused else -android.R.attr.state_window_focused,
             if (enabled) android.R.attr.state_enabled else -android.R.attr.state_enabled,
         )
         // Attribute ids are positive, so dropping negatives removes every false flag; for
         // example, pressed and enabled set to true give [state_pressed, state_enabled], and all
         // false gives an empty array like normal.
         return stateSet.filterTo(mutableListOf()) { it >= 0 }.toIntArray()
     }
}
