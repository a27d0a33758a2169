package com.evmedex.im.view

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.evmedex.im.model.SP
import com.evmedex.im.view.dialog.appUpgrade.AppUpgradeDialog
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.widget.LabelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.time.Duration

/**
 * The program from its launcher: MainActivity -> "splash" -> login, web home or the upgrade dialog, against the
 * stand-in server. Each step prints what the screen shows (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun server() {
        val url = URL(System.getProperty("evmedex.server") ?: "http://127.0.0.1:18080".also { System.setProperty("evmedex.server", it) })
        if (runCatching { Socket(url.host, url.port).close() }.isFailure) {
            StubServer.start(url.port, File("stubs/server/seed.json"), Files.createTempDirectory("stub-server").toFile())
        }
    }

    /** The activity list is process-wide: the screens of one test are closed before the next. */
    @After
    fun closeScreens() {
        LifecycleManager.finishActivity { true }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun freshStartWithoutTokenLandsOnLogin() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val next = launch(Intent(Intent.ACTION_MAIN)).waitForNextActivity()
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // The first run, with notifications off, asks once to turn them on.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing && "是否开启通知权限？" in screen(it.window!!.decorView) })
    }

    @Test
    fun storedTokenLandsOnTheWebHomeOrTheDeepLinkPage() {
        SP.putValue("lastUser_token", "token-of-a-signed-in-user")
        val home = launch(Intent(Intent.ACTION_MAIN)).waitForNextActivity()
        assertEquals(WebActivity::class.java.name, home.component?.className)
        assertEquals("https://app.example/#/pages/home/index", home.getStringExtra("url"))

        val link = Uri.parse("com.evmedex.im://open?url=" + Uri.encode("https://app.example/#/pages/todo") + "&action=sign")
        val page = launch(Intent(Intent.ACTION_VIEW, link)).waitForNextActivity()
        assertEquals(WebActivity::class.java.name, page.component?.className)
        assertEquals("https://app.example/#/pages/todo?action=sign", page.getStringExtra("url"))
    }

    @Test
    fun newerVersionShowsTheUpgradeDialogAndDownloadsTheApk() {
        // The stand-in server's latest APK is 1.2.9 (129), newer than this build's 128.
        val activity = launch(Intent(Intent.ACTION_MAIN))
        val dialog = waitFor { activity.allFragments().filterIsInstance<AppUpgradeDialog>().firstOrNull() }
        val texts = screen(dialog.requireView())
        assertTrue(texts.toString(), texts.any { it.contains("1.2.9") } && texts.contains("立即升级"))
        shadowOf(activity.application).grantPermissions(
            android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
            android.Manifest.permission.READ_MEDIA_AUDIO
        )
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        dialog.requireView().findText("立即升级").performClick()
        val installer = waitFor { shadowOf(activity.application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertNotNull(installer.data)
        println("== installer: ${installer.data}")
    }

    private val shown = mutableSetOf<String>()

    private fun launch(intent: Intent): FragmentActivity {
        shown.clear()
        intent.setClassName("com.evmedex.im", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("== ${activity.javaClass.simpleName} ${intent.data ?: ""}")
        return activity
    }

    /** Lets the app run (main looper and its background work) until the splash starts the next screen. */
    private fun FragmentActivity.waitForNextActivity(): Intent = waitFor {
        // The splash art is a GIF that ends the splash when it has played; no window draws here, so the screen
        // shows it as a visible window would.
        allFragments().mapNotNull { (it.view as? ViewGroup)?.getChildAt(0) as? ImageView }
            .forEach { it.drawable?.takeIf { d -> !d.isVisible }?.setVisible(true, true) }
        shadowOf(this).nextStartedActivity
    }.also { println("-> ${it.component?.shortClassName} ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) } ?: ""}") }

    private fun <T> waitFor(timeoutMs: Long = 20_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing came within $timeoutMs ms")
    }

    private fun FragmentActivity.allFragments(): List<Fragment> {
        fun walk(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap(::walk)
        return supportFragmentManager.fragments.flatMap(::walk).also { fragments ->
            fragments.filterIsInstance<DialogFragment>().map { "   dialog ${it.javaClass.simpleName}: ${it.view?.let(::screen)}" }
                .filter(shown::add).forEach(::println)
        }
    }

    private fun screen(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { screen(view.getChildAt(it)) }
        else listOfNotNull(view.label()?.takeIf { view.visibility == View.VISIBLE && it.isNotBlank() })

    private fun View.label(): String? = (this as? TextView)?.text?.toString() ?: (this as? LabelView)?.text

    private fun View.findText(text: String): View =
        if (label() == text) this
        else (this as ViewGroup).let { g -> (0 until g.childCount).firstNotNullOf { runCatching { g.getChildAt(it).findText(text) }.getOrNull() } }
}
