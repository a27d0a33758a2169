/*
 * Display modes for ProgressDialog, each paired with an integer id.
 */
package com.evmedex.im.view.dialog

enum class TYPE(val id: Int) {
    TYPE_COUNT(1), TYPE_PERCENT(2), TYPE_LOADING(0)
}
