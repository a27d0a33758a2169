/*
 * Entry activity that records whether one package is installed, copies deep-link query parameters
 * into Constants and hosts a fragment over a full-screen splash image. onCreate and onNewIntent
 * both pass their intent to handlerIntent. A launch that only brings an existing task to the front
 * finishes at once, and showFragment skips the fragment for it. Other launches ask
 * LifecycleManager to finish activities that are not MainActivity. onResume posts the first route
 * onto the content view's first child, so navigation runs on a later pass of the main loop.
 */
package com.evmedex.im.view

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.lifecycle.lifecycleScope

import com.fenlenor.android.fragment.SingleFragmentAppCompatActivity
import com.fenlenor.android.manager.LifecycleManager
import com.evmedex.im.Constants
import com.evmedex.im.R
import com.evmedex.im.RouteNav
import com.evmedex.im.helper.MessageHandler
import com.evmedex.im.helper.overridePendingTransitionCompat
import com.evmedex.im.model.SP

import kotlinx.coroutines.launch

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent

@Suppress("DEPRECATION")
class MainActivity : SingleFragmentAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The install check runs in lifecycleScope and stores its boolean under "customized_phone"
        // in SP, without holding up the rest of onCreate.
        lifecycleScope.launch {
            SP.putValue("customized_phone", isAppInstalled(this@MainActivity, "com.yunke.enterprisep.service"))
        }
        // handlerIntent runs before the front-of-task check, so Constants are refreshed even when
        // this instance then finishes straight away.
        handlerIntent(intent)
        overridePendingTransitionCompat(0)
        //判断是否是新触发的启动
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            //重复触发，不重新创建Activity
            finish()
            return
        } else {
            LifecycleManager.finishActivity {
                it !is MainActivity
            }
            // The first run (no privacy answer yet) asks for notifications here: the login screen
            // that answers it is no FragmentActivity, which the prompt needs.
            MessageHandler.tryShowNotification()
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which becomes false; a
     * found package gives true.
     */
    fun isAppInstalled(context: Context, packageName: String) :Boolean{
        return try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA) != null
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransitionCompat(1)
    }

    override fun createView(): View = frameLayout {
        backgroundColor = Color.WHITE
        imageView {
            scaleType = ImageView.ScaleType.FIT_XY
            setImageResource(R.drawable.splash_before)
        }.lparams(matchParent, matchParent)
        addView(super.createView())
    }

    /**
     * This is the same flag test as in onCreate: a brought-to-front launch gets no fragment, which
     * matches the instance that finishes itself.
     */
    override fun showFragment(intent: Intent): Boolean = intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT == 0

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlerIntent(intent)
    }

    private fun handlerIntent(intent: Intent?) {
        // Both fields are cleared first, so an intent with no data, or without these parameters,
        // leaves them empty instead of keeping an earlier deep link.
        Constants.tempUrl = ""
        Constants.action = ""
        intent?.data?.apply {
            Constants.tempUrl = Uri.decode(this.getQueryParameter("url") ?: "")
            Constants.action = this.getQueryParameter("action") ?: ""
        }
    }

    override fun onResume() {
        super.onResume()
        val first = intent.getStringExtra("fragment") ?: RouteNav.Splash.PATH
        Looper.myQueue().addIdleHandler { false }
        // If the content view is not a ViewGroup, or has no child, the chain yields null and no
        // navigation is posted.
        findViewById<View>(android.R.id.content).let {
            if (it is ViewGroup) {
                it.getChildAt(0)
            } else {
                null
            }
        }?.post {
            // Without a "fragment" extra, first is the splash path and is replaced; any other
            // route path is shown instead.
            if (first == RouteNav.Splash.PATH)
                fragmentNavigation.replace(first)
            else
                fragmentNavigation.show(first)
        }
    }

}
