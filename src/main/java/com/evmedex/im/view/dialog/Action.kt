/*
 * Holds a menu entry's display name and the tag that identifies it.
 */
package com.evmedex.im.view.dialog

data class Action(var name: String, val tag: String)
