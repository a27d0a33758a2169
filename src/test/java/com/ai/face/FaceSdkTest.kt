package com.ai.face

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Looper
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import app.db.FloatArrayCodec
import app.update.UpdateTipHelper
import com.ai.face.base.baseImage.BaseImageCallBack
import com.ai.face.base.baseImage.BaseImageDispose
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.search.Image2FaceFeature
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FaceSdkTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** A 640x480 frame: dark ground (luma 16) with a lit square of the given side in its middle. */
    private fun frame(side: Int): Bitmap {
        val pixels = IntArray(640 * 480) { 0xff101010.toInt() }
        for (y in 240 - side / 2 until 240 + side / 2) for (x in 320 - side / 2 until 320 + side / 2) {
            pixels[y * 640 + x] = 0xffc8a080.toInt()
        }
        return Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, 640, 0, 0, 640, 480) }
    }

    private fun tipsFor(frame: Bitmap): List<Int> {
        val tips = ArrayList<Int>()
        val dispose = BaseImageDispose(context, 1, object : BaseImageCallBack {
            override fun onCompleted(bitmap: Bitmap, silentLiveValue: Float, faceBrightness: Float) {}
            override fun onProcessTips(actionCode: Int) {
                tips.add(actionCode)
            }
        })
        dispose.dispose(frame)
        shadowOf(Looper.getMainLooper()).idle()
        return tips
    }

    @Test
    fun enrolmentQualityTips() {
        assertEquals(listOf(-7), tipsFor(frame(0)))   // dark: no face
        assertEquals(listOf(-9), tipsFor(frame(120))) // face under 166 px: come closer
        assertEquals(listOf(-10, 30), tipsFor(frame(240))) // size fits, frontal with eyes open
    }

    @Test
    fun similarityScoreFollowsSquaredDistance() {
        val engine = FaceAISDKEngine.getInstance(context)
        val a = FloatArray(192)
        assertEquals(1f, engine.evaluateSimilarityByArray(a, a.copyOf()), 0f)
        assertEquals(0.75f, engine.evaluateSimilarityByArray(a, a.copyOf().also { it[0] = 1f }), 1e-6f)
        assertEquals(0.875f, engine.evaluateSimilarityByArray(a, a.copyOf().also { it[3] = 0.5f; it[9] = 0.5f }), 1e-6f)
        assertEquals(0f, engine.evaluateSimilarityByArray(a, a.copyOf().also { it[5] = 2f }), 0f)
        // Only the shorter array's length counts.
        assertEquals(1f, engine.evaluateSimilarityByArray(a, FloatArray(200).also { it[199] = 9f }), 0f)
    }

    @Test
    fun storedFeatureCodecRoundTrips() {
        val feature = FloatArray(192) { it * 0.01f - 0.9f }
        val text = FloatArrayCodec.encodeFloats(feature)
        assertEquals(1024, text.length) // 768 bytes, URL-safe Base64 with no padding
        assertArrayEquals(feature, FloatArrayCodec.decodeFloats(text), 0f)
        assertEquals("AACAPwAAAMA", FloatArrayCodec.encodeFloats(floatArrayOf(1f, -2f)))
        assertNull(FloatArrayCodec.decodeFloats(null))
    }

    /** The model key is never released without the native engine, so no feature is made. */
    @Test
    fun featureExtractionStopsAtTheHiddenModel() {
        val face = Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888)
        assertThrows(UninitializedPropertyAccessException::class.java) {
            Image2FaceFeature.getInstance(context).getFaceFeatureByBitmap(face, "id", object : Image2FaceFeature.Callback {
                override fun onSuccess(bitmap: Bitmap, faceID: String, faceFeature: String) {}
                override fun onFailed(msg: String) {}
            })
        }
        // Such an engine can still be released, as closing a face verification does.
        FaceAISDKEngine.getInstance(context).release()
        assertNull(FaceAISDKEngine.instance)
    }

    /** Past its end time the licence check dims the screen and shows the update dialog. */
    @Test
    fun expiredLicenceShowsUpdateTip() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val past = System.currentTimeMillis() / 1000 - 1
        val helper = UpdateTipHelper()
        helper.checkUpdateTips(activity, past, past)
        assertEquals(0.01f, activity.window.attributes.screenBrightness, 0f)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(context.getString(com.ai.face.lib.R.string.update_sdk_tips_title), shadowOf(dialog).title)
        // Once shown, a later check restores the brightness and only shows a toast.
        helper.checkUpdateTips(activity, past, past)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness, 0f)
        assertEquals(context.getString(com.ai.face.lib.R.string.update_sdk_tips_content), ShadowToast.getTextOfLatestToast())
    }
}
