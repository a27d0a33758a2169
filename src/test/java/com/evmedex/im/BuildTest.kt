package com.evmedex.im

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    /** The packaged resources carry the ids of the given R.java. */
    @Test
    fun givenResourceIdsResolve() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("app_name", context.resources.getResourceEntryName(R.string.app_name))
        assertEquals("AppTheme", context.resources.getResourceEntryName(R.style.AppTheme))
    }
}
