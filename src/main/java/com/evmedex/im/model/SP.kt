/*
 * Wraps the MMKV store from App.mmkv in typed accessors for user, token, agreement and app-state
 * settings, each keyed by a Key constant's name. The getters supply fixed defaults. putValue and
 * getValue pick the MMKV encode or decode call from the runtime type of the value or default.
 */
package com.evmedex.im.model

import com.evmedex.im.view.App

object SP {

    /**
     * Read once, when SP is first touched, so App.mmkv must be initialised before any SP call.
     */
    private val mmkv = App.mmkv

    /**
     * Stored keys are the constant names, so renaming a constant leaves values already stored
     * under the old name unread.
     */
    enum class Key {
        lastUser_workCode,
        phone,
        businessToken,
        lastUser_token,
        tenantId,
        platformCode,
        advertisement,//广告
        agreementVersion,//协议版本
        policyVersion,//隐私版本
        policyVersionUrl,//隐私条款url
        agreementVersionUrl,//协议条款url
        policyAgreed,
        deviceIMEI,
        faceFeature,
        lastUser_name,
        app_isBack,// app是否在后台运行，true表示在后台
        app_lastBackTime,// app上次在后台的时间戳
        customized_phone,
        faceTimeOut,
        firstAgreed,
    }
    fun isCustomizedPhone(): Boolean = mmkv.decodeBool(Key.customized_phone.name, false)
    fun appIsBack(): Boolean = mmkv.decodeBool(Key.app_isBack.name, false)
    /**
     * Falls back to the current time when nothing is stored, so the time elapsed since going to
     * the background reads as about zero.
     */
    fun lastBackTime(): Long = mmkv.decodeLong(Key.app_lastBackTime.name, System.currentTimeMillis())

    fun faceTimeOut():Long = mmkv.decodeLong(Key.faceTimeOut.name,0)

    fun name(): String {
        return mmkv.decodeString(Key.lastUser_name.name, "") ?: ""
    }

    fun workCode(): String {
        return mmkv.decodeString(Key.lastUser_workCode.name, "") ?: ""
    }

    fun faceFeature(): String {
        return mmkv.decodeString(Key.faceFeature.name, "") ?: ""
    }

    fun phone(): String {
        return mmkv.decodeString(Key.phone.name, "") ?: ""
    }

    fun userToken(): String {
        return mmkv.decodeString(Key.lastUser_token.name, "") ?: ""
    }

    fun businessToken(): String {
        return mmkv.decodeString(Key.businessToken.name, "") ?: ""
    }

    fun tenantId(): String {
        return mmkv.decodeString(Key.tenantId.name, "") ?: ""
    }

    fun platformCode(): String {
        return mmkv.decodeString(Key.platformCode.name, "") ?: ""
    }

    fun agreed(): Boolean {
        // 默认没有同意
        return mmkv.decodeBool(Key.policyAgreed.name, false)
    }

    fun isFirstAgreed(): Boolean {
        // Unlike agreed, this defaults to true when the key was never written.
        return mmkv.decodeBool(Key.firstAgreed.name, true)
    }

    fun deviceIMEI(): String {
        return mmkv.decodeString(Key.deviceIMEI.name, "") ?: ""
    }

    /**
     * 通过mmkv存储数据
     * @param name key名
     * @param value 值可以为任意类型
     */
    fun <T> putValue(name: String, value: T) {
        // Only Long, String, Int, Boolean and Float are accepted. A Double such as 1.0, or a null
        // value, reaches else and throws.
        when (value) {
            is Long -> mmkv.encode(name, value)
            is String -> mmkv.encode(name, value)
            is Int -> mmkv.encode(name, value)
            is Boolean -> mmkv.encode(name, value)
            is Float -> mmkv.encode(name, value)
            else -> throw IllegalArgumentException("MMKV 不支持该类型存储")
        }
    }

    /**
     * 通过mmkv获取数据
     * @param name key名
     * @param default 值可以为任意类型
     * @return 存储的value为null，返回default的值，不为null返回存储的值
     */
    fun <T> getValue(name: String, default: T): T {
        // The branch follows default's type, so getValue(key, 0L) reads a Long while getValue(key,
        // 0) reads an Int.
        val res: Any = when (default) {
            is Long -> mmkv.decodeLong(name, default)
            is String -> mmkv.decodeString(name, default) ?: default
            is Int -> mmkv.decodeInt(name, default)
            is Boolean -> mmkv.decodeBool(name, default)
            is Float -> mmkv.decodeFloat(name, default)
            else -> throw IllegalArgumentException("MMKV 不支持该类型读取")
        }
        // This unchecked cast holds because each branch returns the same type as default.
        return res as T
    }

}
