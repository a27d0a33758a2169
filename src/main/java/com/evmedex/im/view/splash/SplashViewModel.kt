/*
 * Runs the splash screen by lowering the taskCount field of its view state. The upgrade check and
 * the splash image each lower it, either by one through next or straight to zero once an image has
 * been shown. loadSplashImage reads a saved advertisement URL and picks a Glide loader from the
 * URL's file extension. It falls back to the bundled GIF when the URL is empty, has an unknown
 * extension or fails to load. A GIF finishes when its single loop ends, and a static image
 * finishes after a 3000 ms throttle.
 */
package com.evmedex.im.view.splash

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evmedex.im.R
import com.evmedex.im.model.SP
import com.evmedex.im.view.BaseViewModel

class SplashViewModel : BaseViewModel<SplashContract.SplashState>(SplashContract.SplashState()) {

    init {
        // The upgrade check's callback counts as one finished task.
        checkUpgrade {
            next()
        }
    }

    private enum class ImageType {
        GIF, JPG, PNG, WEBP, OTHER
    }

    fun appUpgradeFinish() {
        next()
    }

    fun loadSplashImage(image: ImageView) {
        runCatching {
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            // An empty saved value means no advertisement, so the bundled GIF is shown.
            val ad = SP.getValue("advertisement", "")

            if (ad.isEmpty()) {
                loadLocalGif(image)
            } else {
                when (getImageType(ad)) {
                    ImageType.GIF -> loadNetworkGif(image, ad)
                    ImageType.JPG, ImageType.PNG, ImageType.WEBP -> loadNetworkStaticImage(image, ad)
                    ImageType.OTHER -> loadLocalGif(image)
                }
            }
        }.onFailure {
            // Any exception while choosing or starting a load still lowers the counter by one, as
            // if the image step had finished.
            it.printStackTrace()
            next()
        }
    }

    private fun next() {
        // Each call lowers the count by exactly one. For example, starting from 2, a finished
        // upgrade check and a failed image setup leave 0.
        viewState = viewState.copy(taskCount = viewState.taskCount - 1)
    }

    fun resetTaskCount() {
        // 2 matches the two steps that call next: the upgrade check and the image load.
        viewState = viewState.copy(taskCount = 2)
    }

    private fun loadLocalGif(image: ImageView) {
        Glide.with(image.context)
            .asGif()
            .skipMemoryCache(true)
            .listener(object : RequestListener<GifDrawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
                    // Returning false lets Glide handle the failure itself, and the counter is not
                    // changed here.
                    return false
                }

                override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    resource?.apply {
                        // Playing the GIF only once lets onAnimationEnd fire.
                        setLoopCount(1)
                        registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                            override fun onAnimationEnd(drawable: Drawable?) {
                                // This sets the count to zero rather than lowering it, so the
                                // animation ending clears every pending task at once.
                                viewState = viewState.copy(taskCount = 0)
                                // Unregistering keeps the callback from firing again for this
                                // drawable.
                                unregisterAnimationCallback(this)
                            }
                        })
                    }
                    return false
                }

            })
            .load(R.drawable.splash_gif)
            .into(image)
    }


    private fun loadNetworkGif(image: ImageView, url: String) {
        Glide.with(image.context)
            .asGif()
            .skipMemoryCache(true)
            .listener(object : RequestListener<GifDrawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
                    // A failed network GIF falls back to the bundled one. Returning true marks the
                    // failure as handled, so Glide does not apply its own error handling to the
                    // target.
                    loadLocalGif(image)
                    return true
                }

                override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    resource?.apply {
                        setLoopCount(1)
                        registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                            override fun onAnimationEnd(drawable: Drawable?) {
                                viewState = viewState.copy(taskCount = 0)
                                unregisterAnimationCallback(this)
                            }
                        })
                    }
                    return false
                }

            })
            .load(url)
            .into(image)
    }

    private fun loadNetworkStaticImage(image: ImageView, url: String) {
        Glide.with(image.context)
            .asDrawable()
            .skipMemoryCache(true)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    // Static images use the same fallback, and the bundled GIF then drives the
                    // counter to zero.
                    loadLocalGif(image)
                    return true
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    launch {
                        // Keep a static image on screen for a while before finishing
                        throttle(3000) {
                            viewState = viewState.copy(taskCount = 0)
                        }
                    }
                    return false
                }

            })
            .load(url)
            .into(image)
    }

    private fun getImageType(url: String): ImageType {
        // Dropping the query makes the extension check see the real path end. For example,
        // "a.GIF?v=1" becomes "a.gif", which gives GIF.
        val path = url.split("?").first().lowercase()
        return when {
            path.endsWith(".gif") -> ImageType.GIF
            // Both spellings map to JPG. Unmatched paths, including ones with no extension, give
            // OTHER.
            path.endsWith(".jpg") || path.endsWith(".jpeg") -> ImageType.JPG
            path.endsWith(".png") -> ImageType.PNG
            path.endsWith(".webp") -> ImageType.WEBP
            else -> ImageType.OTHER
        }
    }

}
