/*
 * Holds one NV21 camera frame and crops from it the area inside finderRect as a bitmap.
 */
package com.evmedex.im.view.camera.scan

import android.graphics.Bitmap
import android.graphics.Rect

import com.fenlenor.image.ImageConvert
import com.fenlenor.util.ContextHolder

class CameraImage(private val nv21Bytes: ByteArray,
                  private val imgWidth: Int,
                  private val imgHeight: Int,
                  private val finderRect: Rect){

    /**
     * Converts the whole frame and then crops it, so a rect of (100,50,500,350) on a 1280x720
     * frame gives a 400x300 bitmap; a rect that reaches outside the frame makes createBitmap
     * throw.
     */
    fun getFinderBitmap(): Bitmap {
        //nv21转bitmap
        val bitmap = ImageConvert.nv21ToBitmap(ContextHolder.get(), nv21Bytes, imgWidth, imgHeight)
        //剪出扫描框内图片
        val imgBitmap = Bitmap.createBitmap(bitmap, finderRect.left, finderRect.top, finderRect.width(), finderRect.height())
        bitmap.recycle()
        return imgBitmap
    }

}
