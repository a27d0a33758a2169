/*
 * Backs a property with one key in the app's private "prefs" SharedPreferences file. The first get
 * loads the stored value, or the default, into a cache, and later gets return that cache. A set
 * updates the cache and saves with apply, which writes asynchronously.
 */
package com.fenlenor.extensions

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 延时初始化
 * 可以通过key-value的形式存储数据
 */
class Preference<T>(val context: Context, val name: String, val defaultValue: T) : ReadWriteProperty<Any?, T> {

    private var value: T = defaultValue

    /**
     * Becomes true after the first read or write, so the cache then stands for what is stored.
     */
    private var isInit = false
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences("prefs", Context.MODE_PRIVATE) }

    @Synchronized
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!isInit) {
            isInit = true
            // The default's runtime type picks the getter, so a null or unsupported default
            // throws.
            @Suppress("UNCHECKED_CAST")
            value = when (defaultValue) {
                is Long -> prefs.getLong(name, defaultValue)
                is String -> prefs.getString(name, defaultValue)
                is Int -> prefs.getInt(name, defaultValue)
                is Boolean -> prefs.getBoolean(name, defaultValue)
                is Float -> prefs.getFloat(name, defaultValue)
                else -> throw IllegalArgumentException("This type can not be find from SharedPreferences")
            } as T
        }
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // After initialisation, setting an equal value writes nothing.
        if (isInit && this.value == value) return
        this.value = value
        isInit = true
        prefs.edit().run {
            when (value) {
                is Long -> putLong(name, value)
                is String -> putString(name, value)
                is Int -> putInt(name, value)
                is Boolean -> putBoolean(name, value)
                is Float -> putFloat(name, value)
                else -> throw IllegalArgumentException("This type can not be saved into SharedPreferences")
            }.apply()
        }
    }
}
