package com.fenlenor.util

import android.content.Intent

/**
 * The extras of the gallery intent: it picks images.
 */
internal object AndroidXGalleryImgBlock {

    fun addIntentExtras(intent: Intent) {
        intent.type = "image/*"
    }
}
