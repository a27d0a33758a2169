package com.evmedex.im

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.camera.view.PreviewView
import androidx.test.core.app.ApplicationProvider
import com.evmedex.im.databinding.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /** The manifest starts MainActivity; every layout inflates with the given R ids (bind throws on a missing one). */
    @Test
    fun launcherAndLayouts() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("com.evmedex.im.view.MainActivity",
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)

        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.AppTheme))
        ActivityLoginBinding.inflate(inflater).includeAgreement.cbAgreement
        DialogPhoneVerifyBinding.inflate(inflater)
        DialogPrivacyBinding.inflate(inflater)
        DialogTenantBinding.inflate(inflater)
        DialogUnbindBinding.inflate(inflater)
        ActivityPasswordSettingBinding.inflate(inflater)
        ActivtyUserSettingBinding.inflate(inflater)
        DialogLogOffBinding.inflate(inflater)
        ActivityDeviceBindBinding.inflate(inflater)
        ActivityForgetPasswordBinding.inflate(inflater)
        ActivityAddFaceImageBinding.inflate(inflater)

        fun <T : View> find(layout: Int, id: Int, type: Class<T>) =
            assertTrue(type.isInstance(inflater.inflate(layout, null).findViewById(id)))
        find(R.layout.item_device_bind, R.id.tv_time, TextView::class.java)
        find(R.layout.item_device_bind, R.id.tv_name, TextView::class.java)
        find(R.layout.dialog_confirm_base, R.id.preview, ImageView::class.java)
        find(R.layout.dialog_confirm_base, R.id.btn_ok, Button::class.java)
        find(R.layout.dialog_confirm_base, R.id.btn_cancel, Button::class.java)
        find(R.layout.dialog_face_loading, R.id.iv_gif_loading, ImageView::class.java)
        find(R.layout.dialog_face_loading, R.id.tv_message, TextView::class.java)
        find(R.layout.face_camerax_fragment, com.ai.face.lib.R.id.previewView, PreviewView::class.java)
        find(R.layout.activity_rich_web, R.id.ps_iv_back, ImageView::class.java)
        find(R.layout.activity_rich_web, R.id.ps_tv_title, TextView::class.java)
        find(R.layout.activity_rich_web, R.id.webview, WebView::class.java)
    }
}
