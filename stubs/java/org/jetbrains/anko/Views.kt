// Stand-in for Anko's view factories (org.jetbrains.anko; Anko is not served by any registry): each builds
// its view, runs init on it, then adds it to the receiver (see AnkoInternals.addView) and returns it.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewManager
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import android.widget.VideoView
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit = {}) = ankoView(::_FrameLayout, 0, init)
inline fun Context.frameLayout(init: _FrameLayout.() -> Unit = {}) = ankoView(::_FrameLayout, 0, init)
inline fun Activity.frameLayout(init: _FrameLayout.() -> Unit = {}) = ankoView(::_FrameLayout, 0, init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}) = ankoView(::_LinearLayout, 0, init)
inline fun Context.linearLayout(init: _LinearLayout.() -> Unit = {}) = ankoView(::_LinearLayout, 0, init)
inline fun Activity.linearLayout(init: _LinearLayout.() -> Unit = {}) = ankoView(::_LinearLayout, 0, init)

inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}) =
    ankoView(::_LinearLayout, 0) { orientation = LinearLayout.VERTICAL; init() }
inline fun Context.verticalLayout(init: _LinearLayout.() -> Unit = {}) =
    ankoView(::_LinearLayout, 0) { orientation = LinearLayout.VERTICAL; init() }
inline fun Activity.verticalLayout(init: _LinearLayout.() -> Unit = {}) =
    ankoView(::_LinearLayout, 0) { orientation = LinearLayout.VERTICAL; init() }

inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}) = ankoView(::_RelativeLayout, 0, init)
inline fun Context.relativeLayout(init: _RelativeLayout.() -> Unit = {}) = ankoView(::_RelativeLayout, 0, init)
inline fun Activity.relativeLayout(init: _RelativeLayout.() -> Unit = {}) = ankoView(::_RelativeLayout, 0, init)

inline fun ViewManager.scrollView(init: _ScrollView.() -> Unit = {}) = ankoView(::_ScrollView, 0, init)

inline fun ViewManager.imageView(init: ImageView.() -> Unit = {}) = ankoView(::ImageView, 0, init)
inline fun ViewManager.imageView(imageResource: Int, init: ImageView.() -> Unit = {}) =
    ankoView(::ImageView, 0) { setImageResource(imageResource); init() }

inline fun ViewManager.textView(init: TextView.() -> Unit = {}) = ankoView(::TextView, 0, init)
inline fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit = {}) =
    ankoView(::TextView, 0) { setText(text); init() }

inline fun ViewManager.button(init: Button.() -> Unit = {}) = ankoView(::Button, 0, init)

inline fun ViewManager.view(init: View.() -> Unit = {}) = ankoView(::View, 0, init)

inline fun ViewManager.space(init: Space.() -> Unit = {}) = ankoView(::Space, 0, init)

/** theme: a style whose attributes the progress bar reads through its context (0: none). */
inline fun ViewManager.progressBar(theme: Int = 0, init: ProgressBar.() -> Unit = {}) =
    ankoView(::ProgressBar, theme, init)

inline fun ViewManager.horizontalProgressBar(init: ProgressBar.() -> Unit = {}) =
    ankoView({ ctx -> ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal) }, 0, init)

inline fun ViewManager.videoView(init: VideoView.() -> Unit = {}) = ankoView(::VideoView, 0, init)

inline fun ViewManager.webView(init: WebView.() -> Unit = {}) = ankoView(::WebView, 0, init)
