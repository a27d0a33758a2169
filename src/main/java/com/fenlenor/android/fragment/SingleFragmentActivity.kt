/*
 * Hosts a FragmentNavigation in a full-size FrameLayout with a generated id. On create it removes
 * fragments restored from an earlier instance, then lets the subclass build the stack from the
 * intent, finishing when showFragment returns false. New intents reach showFragment too. Back
 * presses reach the activity only when the navigation declines them.
 */
package com.fenlenor.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity

abstract class SingleFragmentActivity: FragmentActivity() {
    protected val containerId = View.generateViewId()

    val fragmentNavigation by lazy {
        FragmentNavigation(supportFragmentManager, containerId)
    }

    protected open fun createView(): View {
        return createFragmentContainerView(this, containerId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(this.createView())
        // Must run before showFragment so that only fragments from this instance are tracked.
        supportFragmentManager.removeRestoredFragments()
        if (!showFragment(intent)) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        showFragment(intent)
    }

    /**
     * 展示Fragment
     * @param intent 启动页面的Intent
     * @return 是否需要展示Fragment
     */
    protected abstract fun showFragment(intent: Intent): Boolean

    override fun onBackPressed() {
        if (!fragmentNavigation.onBackPressed()) {
            super.onBackPressed()
        }
    }
}
