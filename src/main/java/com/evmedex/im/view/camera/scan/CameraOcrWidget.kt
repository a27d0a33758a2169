/*
 * Lays out a scanning screen: a full-size camera preview with a green ViewFinder overlay on a
 * white background. createView sizes a wide window from screen height, and createImView sizes a
 * square one from screen width. Either builder stores its finder in imgFinder, which getFinderRct
 * reads, so one of the builders must run before getFinderRct is called.
 */
package com.evmedex.im.view.camera.scan

import android.graphics.Color
import android.graphics.RectF
import android.view.ViewManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope

import com.fenlenor.ui.ViewFinder
import com.evmedex.im.Constants
import com.evmedex.im.widget.cameraPreview
import com.evmedex.im.widget.finder

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent

/**
 * 描述: 图片图文识别 OCR
 */
class CameraOcrWidget(lifecycleScope: LifecycleCoroutineScope) : ScanWidget(lifecycleScope) {

    fun renderViewState(state: ScanContract.ViewState) {

    }

    /**
     * The window height is 60% of screenHeight and the width is 1.58 times that height; for
     * example, a screenHeight of 2000 gives a 1200 by 1896 window with corners 180 long.
     */
    fun createView(viewManager: ViewManager, context: AppCompatActivity): FrameLayout {

        return viewManager.frameLayout {
            backgroundColor = Constants.Color.WHITE

            cameraPreview {
                cameraPreview = this
                initCamera(context)
            }.lparams(matchParent, matchParent)

            /*延时初始化*/
            finder {
                imgFinder = this
                val windowHeight = screenHeight * 0.6F
                scanWindowWidth = 1.58F * windowHeight
                scanWindowHeight = windowHeight
                scanLineColor = Color.GREEN
                borderColor = Color.GREEN
                borderWidth = 2F
                maskColor = Color.parseColor("#88272727")
                cornerLength = windowHeight * 0.15f
                cornerWidth = 15F
                cornerColor = Color.GREEN
                setScanLineMoveTime(500L)
                // The scan line starts moving as soon as the view is built.
                start()
            }.lparams(matchParent, matchParent)

        }

    }

    /**
     * Builds the same layout with a square window 60% of screenWidth wide; for example, a width of
     * 1080 gives 648 by 648 with corners 97.2 long.
     */
    fun createImView(viewManager: ViewManager, context: AppCompatActivity): FrameLayout {

        return viewManager.frameLayout {
            backgroundColor = Constants.Color.WHITE

            cameraPreview {
                cameraPreview = this
                initCamera(context)
            }.lparams(matchParent, matchParent)

            /*延时初始化*/
            finder {
                imgFinder = this
                val windowSize = screenWidth * 0.6F
                scanWindowWidth = windowSize
                scanWindowHeight = windowSize
                scanLineColor = Color.GREEN
                borderColor = Color.GREEN
                borderWidth = 2F
                maskColor = Color.parseColor("#88272727")
                cornerLength = windowSize * 0.15f
                cornerWidth = 15F
                cornerColor = Color.GREEN
                setScanLineMoveTime(500L)
                start()
            }.lparams(matchParent, matchParent)

        }
    }



    /**
     * Returns only the window size, placed at origin (0,0), and not its on-screen position; this
     * throws if neither builder has set imgFinder yet.
     */
    override fun getFinderRct(): RectF {
        return RectF(0f, 0f, imgFinder.scanWindowWidth, imgFinder.scanWindowHeight)
    }

    /**
     * Set by createView or createImView; whichever of them is called later replaces the earlier
     * value.
     */
    private lateinit var imgFinder:ViewFinder
}
