/*
 * Builds navigation requests for the splash screen, the fragment container activity, and web pages
 * shown either as a fragment or as an activity. Each destination object holds a route path and a
 * target class. A caller starts with with(...) and chains setters that store parameters in the
 * underlying router Nav. It then starts an activity, gets a fragment, or calls toRoute, which
 * turns those parameters back into a route string. The matching Args class reads the same keys
 * from the receiving Bundle, so key names must stay identical across the setters, toRoute and
 * Args.
 */
package com.evmedex.im

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.router.Router
import com.evmedex.im.view.MainActivity
import com.evmedex.im.view.WebActivity
import com.evmedex.im.view.splash.SplashFragment
import com.evmedex.im.view.web.WebFragment

/**
 *
 * 统一维护页面跳转
 */

object RouteNav {


    object Splash {
        const val PATH = "splash"

        val targetClass = SplashFragment::class.java

        fun newFragment(): SplashFragment {
            // Built from the route path alone; no parameters are passed.
            return Router.on(PATH).fragment<SplashFragment>().get()
        }
    }

    object FragmentContainer {
        const val PATH = "fragmentContainer"

        val targetClass = MainActivity::class.java

        class Nav(path: String) {
            val nav: com.fenlenor.router.Nav = Router.on(path)

            fun fragment(fragment: String) = apply { nav.with("fragment", fragment) }

            fun setFlags(flags: Int) = apply { nav.setFlags(flags) }

            /**
             * When no context is given, the activity that LifecycleManager reports as on top is
             * used to start the target.
             */
            fun startActivity(ctx: Context = LifecycleManager.topActivity.get()) {
                nav.start(ctx)
            }

            /**
             * For fragment "a b", Uri.encode gives "a%20b" and the result is
             * fragmentContainer?fragment=a%20b. It throws IllegalArgumentException if fragment was
             * never set.
             */
            fun toRoute(): String {
                val fragment = nav.getParams().getString("fragment")
                requireNotNull(fragment) { "未设置必需参数 fragment" }
                return "$PATH?fragment=" + Uri.encode(fragment)
            }
        }

        fun with(fragment: String) = Nav(PATH).fragment(fragment)
        fun args(bundle: Bundle) = Args(bundle)

        class Args(val bundle: Bundle) {

            // Returns defValue when the key is absent, while the no-argument overload throws
            // NullPointerException in that case.
            fun fragment(defValue: String): String = bundle.getString("fragment", defValue)

            fun fragment(): String {
                return bundle.getString("fragment") ?: throw NullPointerException("必要参数 fragment 未赋值")
            }

        }
    }

    object Web {
        const val PATH = "web"

        val targetClass = WebFragment::class.java

        class Nav(path: String) {
            val nav: com.fenlenor.router.Nav = Router.on(path)

            fun url(url: String) = apply { nav.with("url", url) }

            fun title(title: String) = apply { nav.with("title", title) }

            fun safeArea(safeArea: Boolean) = apply { nav.with("safeArea", safeArea) }

            fun newFragment(): WebFragment {
                return nav.fragment<WebFragment>().get()
            }

            /**
             * Only url is required; title and safeArea are appended only when set, with booleans
             * written as T or F. For example, url x with safeArea true and no title gives
             * web?url=x&safeArea=T.
             */
            fun toRoute(): String {
                val params = nav.getParams()

                // The capacity of 3 matches the number of possible query parameters.
                val queryElems = ArrayList<String>(3)
                val url = params.getString("url")
                requireNotNull(url) { "未设置必需参数 url" }
                queryElems += "url=" + Uri.encode(url)

                val title = params.getString("title")
                title?.let {
                    queryElems += "title=" + Uri.encode(title)
                }
                // The safe cast leaves out a safeArea value that is not a Boolean instead of
                // throwing.
                val safeArea = params.get("safeArea") as? Boolean
                safeArea?.let {
                    queryElems += "safeArea=" + (if (safeArea) "T" else "F")
                }
                return queryElems.joinToString("&", prefix = "$PATH?")
            }
        }

        fun with(url: String) = Nav(PATH).url(url)
        fun args(bundle: Bundle) = Args(bundle)

        class Args(val bundle: Bundle) {

            fun url(defValue: String): String = bundle.getString("url", defValue)

            fun url(): String {
                return bundle.getString("url") ?: throw NullPointerException("必要参数 url 未赋值")
            }

            fun title(defValue: String): String = bundle.getString("title", defValue)

            // Reads the Boolean stored by the Nav's safeArea setter and returns defValue when it
            // is absent.
            fun safeArea(defValue: Boolean) = bundle.getBoolean("safeArea", defValue)

        }
    }

    object WebContainer {
        const val PATH = "webContainer"

        val targetClass = WebActivity::class.java

        class Nav(path: String) {
            val nav: com.fenlenor.router.Nav = Router.on(path)

            fun url(url: String) = apply { nav.with("url", url) }

            fun title(title: String) = apply { nav.with("title", title) }

            fun safeArea(safeArea: Boolean) = apply { nav.with("safeArea", safeArea) }

            fun exit(exit: Boolean) = apply { nav.with("exit", exit) }

            fun setFlags(flags: Int) = apply { nav.setFlags(flags) }

            fun startActivity(ctx: Context = LifecycleManager.topActivity.get()) {
                nav.start(ctx)
            }

            /**
             * Uses the same encoding as Web.toRoute plus an optional exit flag, so a set exit of
             * false still appears as exit=F.
             */
            fun toRoute(): String {
                val params = nav.getParams()

                val queryElems = ArrayList<String>(4)
                val url = params.getString("url")
                requireNotNull(url) { "未设置必需参数 url" }
                queryElems += "url=" + Uri.encode(url)

                val title = params.getString("title")
                title?.let {
                    queryElems += "title=" + Uri.encode(title)
                }
                val safeArea = params.get("safeArea") as? Boolean
                safeArea?.let {
                    queryElems += "safeArea=" + (if (safeArea) "T" else "F")
                }
                val exit = params.get("exit") as? Boolean
                exit?.let {
                    queryElems += "exit=" + (if (exit) "T" else "F")
                }
                return queryElems.joinToString("&", prefix = "$PATH?")
            }
        }

        fun with(url: String) = Nav(PATH).url(url)
        fun args(bundle: Bundle) = Args(bundle)

        class Args(val bundle: Bundle) {

            fun url(defValue: String): String = bundle.getString("url", defValue)

            fun url(): String {
                return bundle.getString("url") ?: throw NullPointerException("必要参数 url 未赋值")
            }

            fun title(defValue: String): String = bundle.getString("title", defValue)

            fun safeArea(defValue: Boolean) = bundle.getBoolean("safeArea", defValue)

            // Returns defValue when no exit flag was passed.
            fun exit(defValue: Boolean) = bundle.getBoolean("exit", defValue)
        }
    }
}
