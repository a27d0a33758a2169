package com.fenlenor.android.manager

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.fenlenor.android.Callback
import org.junit.Assert.assertArrayEquals
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var controller: ActivityController<FragmentActivity>
    private lateinit var activity: FragmentActivity
    private val results = mutableListOf<Boolean>()

    @Before
    fun start() {
        // As the app starts: the rationale popup goes over the top activity that LifecycleManager tracks.
        LifecycleManager.init(app)
        controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun destroy() {
        controller.pause().stop().destroy()
    }

    private fun request(vararg permissions: String, msg: String = "") {
        PermissionManager.requestAllPermissions(activity, msg, *permissions, callback = Callback { results += it })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user answers the system dialog; the answer reaches the activity the way the system delivers it. */
    private fun answer(vararg grantResults: Int): Array<String> {
        val request = shadowOf(activity).lastRequestedPermission
        request.requestedPermissions.forEachIndexed { i, permission ->
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permission)
        }
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults)
        ReflectionHelpers.callInstanceMethod<Unit>(
            Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, data)
        )
        return request.requestedPermissions
    }

    @Test
    fun grantedPermissionsAreReportedWithoutAsking() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        request(Manifest.permission.CAMERA)

        assertEquals(listOf(true), results)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun theRequestIsAnsweredByTheUsersGrantOrDenial() {
        request(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, msg = "请授予录音和通讯录权限")
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        assertEquals("请授予录音和通讯录权限", ((popup.contentView as ViewGroup).getChildAt(0) as TextView).text)
        val asked = answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS), asked)
        assertEquals(listOf(false), results)
        assertFalse(popup.isShowing)

        // Asked again (the system now shows a rationale for the refused one), the user grants it too.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        request(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS)
        assertArrayEquals(arrayOf(Manifest.permission.READ_CONTACTS), answer(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(false, true), results)
    }

    @Test
    fun aPermissionRefusedForGoodIsNotAskedForAgain() {
        request(Manifest.permission.READ_CALENDAR)
        answer(PackageManager.PERMISSION_DENIED)
        val refused = shadowOf(activity).lastRequestedPermission

        // No rationale after a refusal means "don't ask again": the answer comes without a dialog.
        request(Manifest.permission.READ_CALENDAR)

        assertEquals(listOf(false, false), results)
        assertSame(refused, shadowOf(activity).lastRequestedPermission)
    }
}
