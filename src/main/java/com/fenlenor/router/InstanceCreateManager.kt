/*
 * Lets callers register predicate-and-factory pairs used to build route targets. createInstance
 * uses the first matching factory and otherwise calls the public no-argument constructor.
 */
package com.fenlenor.router

import android.os.Bundle
import androidx.fragment.app.Fragment
import java.util.concurrent.ConcurrentHashMap

/**
 * 自定义实例创建
 */
object InstanceCreateManager {

    private val createMap: MutableMap<(clazz: Class<*>) -> Boolean, (clazz: Class<*>, bundle: Bundle) -> Any?> = ConcurrentHashMap()

    /**
     * 添加自定义实例创建
     *
     * @param predicate 根据路径路由，目标类是否满足此条件
     * @param create 目标实例如何创建
     */
    fun addCreate(
        predicate: (clazz: Class<*>) -> Boolean,
        create: (clazz: Class<*>, bundle: Bundle) -> Any?
    ) {
        createMap[predicate] = create
    }

    fun createInstance(clazz: Class<*>, bundle: Bundle): Any {
        var newInstance: Any? = null
        // ConcurrentHashMap iteration order is unspecified, so when several predicates match, the
        // factory that wins does not follow registration order.
        for (entry in createMap) {
            if (entry.key(clazz)) {
                newInstance = entry.value(clazz, bundle)
                if (newInstance is Fragment) {
                    newInstance.arguments = bundle
                }
                break
            }
        }
        // A factory that returns null also falls back to the constructor.
        return newInstance ?: clazz.getConstructor().newInstance()
    }
}
