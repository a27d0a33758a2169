/*
 * Fetches the user policy and shows its title and rich text in RichWebActivity.
 */
package com.evmedex.im.view

import android.content.Intent
import com.evmedex.im.model.repository.AppRepository
import com.evmedex.im.view.web.RichWebActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun LoginActivity.showUserPolicy(scope: CoroutineScope) {
    val response = AppRepository.getUserProtocol(0,"2")

    // The fetch runs in the caller's context, and only the activity start switches to the main
    // dispatcher; a null response still opens the page.
    scope.launch(Dispatchers.Main) {
        val mIntent = Intent(this@showUserPolicy, RichWebActivity::class.java).apply {
            putExtra("title", response?.data?.policyTitle)
            putExtra("richText", response?.data?.policyContent)
        }
        startActivity(mIntent)
    }
}
