/*
 * Holds a progress count against a total, plus display type and title.
 */
package com.evmedex.im.view.dialog

data class Params(val count: Int, val total: Int, val type: TYPE = TYPE.TYPE_COUNT, val title: String = "上传中...")
