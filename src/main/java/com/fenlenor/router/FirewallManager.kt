/*
 * Holds one composed blocking predicate for navigation. Each added firewall is checked before
 * earlier ones and the first true result blocks, while with none added nothing is blocked.
 */
package com.fenlenor.router

import android.content.Intent
import android.os.Bundle

object FirewallManager {

    private var firewall: (path: String, clazz: Class<*>, intent: Intent, bundle: Bundle) -> Boolean =
        { _, _, _, _ -> false }

    @Synchronized
    fun addFirewall(firewall: (path: String, clazz: Class<*>, intent: Intent, bundle: Bundle) -> Boolean) {
        val curFirewall = this.firewall
        this.firewall = { path: String, clazz: Class<*>, intent: Intent, bundle: Bundle ->
            firewall(path, clazz, intent, bundle) || curFirewall(path, clazz, intent, bundle)
        }
    }

    fun isBlock(nav: Nav): Boolean {
        // The path comes from the nav bundle and is empty if unset.
        return firewall(nav.bundle.getString(Router.EXTRAS_KEY_PATH, ""), nav.clazz, nav.getIntent(), nav.bundle)
    }
}
