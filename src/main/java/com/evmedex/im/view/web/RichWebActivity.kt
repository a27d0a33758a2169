/*
 * Shows an HTML fragment passed in the launching intent inside a WebView, wrapped in a small page
 * with a viewport tag and body margin, under a title bar whose back button finishes the activity.
 */
package com.evmedex.im.view.web

import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.evmedex.im.R

class RichWebActivity : ComponentActivity() {

    /**
     * These lazy lookups resolve on first use, so they must not be read before setContentView in
     * onCreate.
     */
    private val psIvBack by lazy { findViewById<ImageView>(R.id.ps_iv_back) }
    private val psTvTitle by lazy { findViewById<TextView>(R.id.ps_tv_title) }
    private val webview by lazy { findViewById<WebView>(R.id.webview) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rich_web)

        psIvBack.setOnClickListener { finish() }
        psTvTitle.text = intent.getStringExtra("title") ?: ""

        webview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        val richText = intent.getStringExtra("richText")
        // A missing richText extra yields an empty body rather than the text null.
        val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    body { margin: 16px; line-height: 1.6; }
                </style>
            </head>
            <body>
                ${richText ?: ""}
            </body>
            </html>
        """.trimIndent()

        // A null base URL means relative links and resources in the fragment have no origin to
        // resolve against.
        webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
