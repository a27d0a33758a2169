package com.fenlenor.android.manager

import androidx.core.view.WindowInsetsCompat

object NavigationBarManager {
    /**
     * The height in px that the navigation bar covers at the bottom of the top activity's window; 0 when
     * there is no bar, no top activity or its window is not attached yet.
     */
    val navigationBarHeight: Int
        get() = LifecycleManager.topActivity.orNull()?.window?.decorView?.rootWindowInsets
            ?.let { WindowInsetsCompat.toWindowInsetsCompat(it).getInsets(WindowInsetsCompat.Type.navigationBars()).bottom }
            ?: 0
}
