package com.evmedex.im.view.web

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evmedex.im.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RichWebActivityTest {

    /** The policy text is shown as an HTML page under its title; the back arrow closes the screen. */
    @Test
    fun showsRichTextUnderTitle() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), RichWebActivity::class.java)
            .putExtra("title", "隐私政策")
            .putExtra("richText", "<p>第一条</p>")
        val activity = Robolectric.buildActivity(RichWebActivity::class.java, intent).setup().get()

        assertEquals("隐私政策", activity.findViewById<TextView>(R.id.ps_tv_title).text.toString())
        val page = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data, page.data.contains("<body>") && page.data.contains("<p>第一条</p>"))

        activity.findViewById<android.view.View>(R.id.ps_iv_back).performClick()
        assertTrue(activity.isFinishing)
    }
}
