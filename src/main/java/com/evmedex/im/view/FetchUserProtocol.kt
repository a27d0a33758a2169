/*
 * Loads a protocol from AppRepository in the activity's lifecycle scope, then opens
 * RichWebActivity with its policy title and content in a child coroutine on the main dispatcher.
 */
package com.evmedex.im.view

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.web.RichWebActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 获取隐私政策并打开富文本展示。
 */
internal fun LoginActivity.fetchUserPrivacy() {
    lifecycleScope.launch {
        val protocol = AppRepository.getUserProtocol(0, "1")
        launch(Dispatchers.Main) {
            val intent = Intent(this@fetchUserPrivacy, RichWebActivity::class.java).apply {
                // If the response or its data is null, both extras are null, but the activity
                // still opens.
                putExtra("title", protocol?.data?.policyTitle)
                putExtra("richText", protocol?.data?.policyContent)
            }
            startActivity(intent)
        }
    }
}
