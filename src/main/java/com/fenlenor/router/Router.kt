/*
 * Maps URI rules to target classes and produces Nav objects. Configuration calls return Router so
 * they can be chained, and they hand firewalls, instance creation and default animations to
 * FirewallManager, InstanceCreateManager and Nav. Each on overload builds a fresh Bundle, and only
 * URI routing fills it with parameters and the matched rule's path.
 */
package com.fenlenor.router

import android.content.Intent
import android.os.Bundle
import androidx.annotation.AnimRes
import com.fenlenor.util.ContextHolder
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object Router {

    const val EXTRAS_KEY_PATH = "__PATH__"

    /**
     * Shared intent handed to every Nav that has no resolvable target.
     */
    private val INTENT_EMPTY = Intent()

    private val ruleTable = ConcurrentHashMap<Rule, Class<*>>()

    fun addRuleTable(rule: Rule, clazz: KClass<*>): Router {
        ruleTable[rule] = clazz.java
        return this
    }

    fun addRuleTable(rule: Rule, clazz: Class<*>): Router {
        ruleTable[rule] = clazz
        return this
    }

    fun addFirewall(firewall: (path: String, clazz: Class<*>, intent: Intent, bundle: Bundle) -> Boolean): Router {
        FirewallManager.addFirewall(firewall)
        return this
    }

    /**
     * 自定义实例创建
     *
     * @param predicate 根据路径路由，目标类是否满足此条件
     * @param create 目标实例如何创建
     */
    fun addInstanceCreate(
        predicate: (clazz: Class<*>) -> Boolean,
        create: (clazz: Class<*>, bundle: Bundle) -> Any?
    ): Router {
        InstanceCreateManager.addCreate(predicate, create)
        return this
    }

    /**
     * 设置全局默认动画
     */
    fun setGlobalActivityAnimation(@AnimRes enterAnim: Int, @AnimRes exitAnim: Int): Router {
        Nav.defaultEnterAnim = enterAnim
        Nav.defaultExitAnim = exitAnim
        return this
    }

    fun on(uri: String): Nav {
        // The first matching rule in unspecified map order is used. With no match, the Nav targets
        // Unit with the shared empty intent.
        val rule = ruleTable.keys.firstOrNull { it.isMatch(uri) }
        val extras = Bundle()
        return if (rule == null) {
            Nav(Unit::class.java, INTENT_EMPTY, extras)
        } else {
            rule.putParameterToBundle(uri, extras)
            // Written after the parameters, so a parameter with the same key as the path is
            // overwritten.
            extras.putString(EXTRAS_KEY_PATH, rule.path)
            ruleTable[rule]!!.let {
                Nav(it, Intent(ContextHolder.get(), it), extras)
            }
        }
    }

    fun on(clazz: KClass<*>): Nav {
        return Nav(clazz.java, Intent(ContextHolder.get(), clazz.java), Bundle())
    }

    fun on(clazz: Class<*>): Nav {
        return Nav(clazz, Intent(ContextHolder.get(), clazz), Bundle())
    }

    fun on(intent: Intent): Nav {
        return Nav(Unit::class.java, intent, Bundle())
    }

    fun onPackageName(packageName: String): Nav {
        // Null when the package is not installed or has no launcher activity.
        val intent = ContextHolder.get().packageManager.getLaunchIntentForPackage(packageName)
        return if (intent == null) {
            Nav(Unit::class.java, INTENT_EMPTY, Bundle())
        } else {
            Nav(Unit::class.java, intent, Bundle())
        }
    }

}
