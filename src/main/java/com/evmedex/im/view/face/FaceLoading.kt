package com.evmedex.im.view.face

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.ImageViewTarget
import com.evmedex.im.R
import java.lang.ref.WeakReference

/**
 * FaceLoading - 支持加载配置
 */
class FaceLoading private constructor(builder: Builder) : Dialog(builder.context) {

    /**
     * Default values are placeholders: the init block overwrites all three with the builder's
     * values, so the builder's own defaults are the ones that apply.
     */
    private var cancelableOutside: Boolean = false
    private var loopCount: Int = -1
    private var dimBackground: Boolean = true
    private val message: String = builder.message


    /**
     * Bound to the main looper so that showSafely can post show() there when it is called from a
     * background thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var containerView: View? = null
    private var gifImageView: ImageView? = null
    private var messageTextView: TextView? = null

    init {
        this.cancelableOutside = builder.cancelableOutside
        this.loopCount = builder.loopCount
        this.dimBackground = builder.dimBackground
    }

    /**
     * requestWindowFeature must run before setContentView, because Android rejects feature
     * requests once content is set. Any exception in this sequence is rethrown wrapped in a
     * RuntimeException rather than swallowed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "FaceLoading onCreate called")
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            configureWindow()

            containerView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_face_loading, null, false)
            setContentView(containerView!!)

            initViews()
            // One flag drives both outside-touch and back-key cancelling, so the dialog is either
            // fully cancelable or not at all.
            setCanceledOnTouchOutside(cancelableOutside)
            setCancelable(cancelableOutside)
        } catch (e: Exception) {
            throw RuntimeException("FaceLoading creation failed", e)
        }
    }

    private fun configureWindow() {
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

            window.attributes?.let { attributes ->
                attributes.gravity = Gravity.CENTER
                // FLAG_DIM_BEHIND is set in both cases, so with dimBackground false the dim layer
                // is present but at 0 strength, which shows nothing.
                attributes.dimAmount = if (dimBackground) 0.5f else 0f
                attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                // The flag is masked off in the attributes and then cleared again through
                // clearFlags below, so the dialog can take focus either way.
                attributes.flags = attributes.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
                attributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            }

            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        }
    }

    private fun initViews() {
        try {
            containerView?.let { container ->
                gifImageView = container.findViewById(R.id.iv_gif_loading)
                messageTextView = container.findViewById(R.id.tv_message)
                messageTextView?.text = message
                loadGif()
            }
        } catch (e: Exception) {
            Log.e(TAG, "initViews failed: ${e.message}", e)
        }
    }

    private fun loadGif() {
        try {
            // If the layout has no iv_gif_loading view, no GIF is requested and only the message
            // shows.
            val ivGif = gifImageView ?: return
            Glide.with(context)
                .asGif()
                .load(R.drawable.face)
                .into(SafeGifTarget(ivGif))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An inner class, so setResource reads the dialog's loopCount. The view is held weakly, so the
     * dialog does not keep it alive.
     */
    private inner class SafeGifTarget(imageView: ImageView) : ImageViewTarget<GifDrawable>(imageView) {
        private val weakImageView = WeakReference(imageView)

        override fun setResource(gifDrawable: GifDrawable?) {
            weakImageView.get()?.setImageDrawable(gifDrawable)
            // 应用循环次数配置
            gifDrawable?.let {
                // In Glide's GifDrawable, -1 is LOOP_FOREVER and 0 uses the GIF's own count. Other
                // values at or below zero are rejected by the library.
                it.setLoopCount(loopCount)
                it.start()
            }
        }
    }

    /**
     * True means show() ran or was queued. When the call is posted from another thread, failures
     * inside the posted show() happen later and are not caught here.
     */
    fun showSafely(): Boolean {
        return try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                show()
            } else {
                mainHandler.post { show() }
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "showSafely failed: ${e.message}", e)
            false
        }
    }

    fun safeDestroy() {
        try {
            dismiss()
        } catch (e: Exception) {
            Log.e(TAG, "safeDestroy failed: ${e.message}", e)
        }
    }

    /**
     * Detaching from the window always routes through safeDestroy, so a dismiss failure there is
     * logged instead of thrown.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        safeDestroy()
    }

    /**
     * 链式调用构建器
     */
    class Builder(val context: Context) {
        /**
         * Each field is copied into the dialog only when build() constructs it. Later changes to
         * the builder do not affect dialogs already built.
         */
        var message: String = "加载中..."
        var cancelableOutside: Boolean = false
        var loopCount: Int = -1
        var dimBackground: Boolean = true

        fun setMessage(value: String): Builder {
            this.message = value
            return this
        }

        fun setCancelableOutside(value: Boolean): Builder {
            this.cancelableOutside = value
            return this
        }

        fun setLoopCount(value: Int): Builder {
            this.loopCount = value
            return this
        }

        fun setDimBackground(value: Boolean): Builder {
            this.dimBackground = value
            return this
        }

        /**
         * Each call creates a new, separate dialog from the current builder values.
         */
        fun build(): FaceLoading {
            return FaceLoading(this)
        }

        /**
         * showSafely catches its own errors, so null comes back only when constructing the dialog
         * throws. For example, a show() that fails on the main thread still returns the dialog.
         */
        fun show(): FaceLoading? {
            return try {
                val dialog = build()
                dialog.showSafely()
                dialog
            } catch (e: Exception) {
                Log.e(TAG, "Builder.show failed: ${e.message}", e)
                null
            }
        }
    }

    companion object {
        private const val TAG = "FaceLoading"
    }
}
