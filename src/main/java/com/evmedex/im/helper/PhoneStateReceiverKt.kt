package com.evmedex.im.helper

import com.fenlenor.utils.LogUtils
import com.evmedex.im.view.web.WebHelper

/**
 * Forwards the state to every WebHelper page through window.onPhoneSateChange. The string is
 * placed inside double quotes without escaping, so only the fixed state names are passed.
 */
internal fun setPhoneSate(state:String) {
    LogUtils.e("setPhoneSate", state)
    WebHelper.webHelpers.forEach { webHelper->
        webHelper.runJsCode("window.onPhoneSateChange(\"$state\");")
    }
}
