package com.evmedex.im.view

import android.os.Looper
import com.evmedex.im.view.splash.SplashFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshStart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); Thread.sleep(30)
            val frags = controller.get().supportFragmentManager.fragments
            val vm = (frags.firstOrNull() as? SplashFragment)?.viewModel
            (((frags.firstOrNull() as? SplashFragment)?.view as? android.view.ViewGroup)?.getChildAt(0) as? android.widget.ImageView)?.drawable?.let { if (!it.isVisible) it.setVisible(true, true) }
            if (it % 5 == 0) println("T$it state=${vm?.viewStates?.value} d=${((frags.firstOrNull() as? SplashFragment)?.view as? android.view.ViewGroup)?.getChildAt(0)?.let { val g = (it as android.widget.ImageView).drawable as? com.bumptech.glide.load.resource.gif.GifDrawable; "${g?.frameCount} ${g?.frameIndex} ${g?.isRunning} vis=${g?.isVisible} cb=${g?.callback}" }}")
        }
        val next = shadowOf(controller.get()).nextStartedActivity
        println("NEXT: $next ${next?.component}")
    }
}
