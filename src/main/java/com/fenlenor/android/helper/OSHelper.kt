/*
 * Detects vendor Android skins and device makers by reading system build properties through
 * reflection and by checking Build.MANUFACTURER. Each getter re-reads its property on every
 * access. A missing property comes back as an empty string, which the property-based checks treat
 * as absent. Version checks parse the property text directly and fall back to false or 0 when it
 * does not parse.
 */
package com.fenlenor.android.helper

import android.os.Build
import com.fenlenor.util.Reflect

object OSHelper {
    private const val KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name"
    private const val KEY_EMUI_VERSION_NAME = "ro.build.version.emui"
    private const val KEY_DISPLAY = "ro.build.display.id"

    val MIUIVersion: String get() = getSystemProperty(KEY_MIUI_VERSION_NAME, "")
    val isMIUI: Boolean get() = MIUIVersion.isNotEmpty()
    val isMIUI6Later: Boolean
        get() {
            val version = MIUIVersion
            if (version.isEmpty()) return false
            // The first character is dropped before parsing, so "V12" becomes 12 and passes, "V5"
            // gives false, and a non-numeric remainder also gives false.
            return try {
                version.substring(1).toIntOrNull()?.let {
                    return it >= 6
                } ?: false
            } catch (e: Exception) {
                false
            }
        }

    val EMUIVersion: String get() = getSystemProperty(KEY_EMUI_VERSION_NAME, "")
    val isEMUI: Boolean get() = EMUIVersion.isNotEmpty()
    val isEMUI3_1: Boolean
        get() = EMUIVersion.let {
            // Matches either the exact string "EmotionUI 3" or any value containing
            // "EmotionUI_3.1".
            it == "EmotionUI 3" || it.contains("EmotionUI_3.1")
        }

    
    val isEMUI3_0: Boolean get() = EMUIVersion.contains("EmotionUI_3.0")
    val isEMUI3_x: Boolean get() = isEMUI3_0 || isEMUI3_1

    val flymeVersion: String
        get() = getSystemProperty(KEY_DISPLAY, "").let {
            if (it.contains("flyme", ignoreCase = true)) it else null
        } ?: ""

    
    val isFlymeOS: Boolean get() = flymeVersion.isNotEmpty()

    private val flymeVersionNum: Int
        get() {
            val flymeVersion = flymeVersion
            if (flymeVersion.isEmpty()) return 0
            return try {
                // Reads one digit at a fixed position: "Flyme OS 1.5.0" takes index 9 and yields
                // 1, and "Flyme 4.0.7A" takes index 6 and yields 4; a string too short throws, and
                // the catch returns 0.
                if (flymeVersion.contains("os", ignoreCase = true)) {
                    // Flyme OS 1.5.0
                    flymeVersion.substring(9, 10).toIntOrNull() ?: 0
                } else {
                    // Flyme 4.0.7A
                    flymeVersion.substring(6, 7).toIntOrNull() ?: 0
                }
            } catch (e: Exception) {
                0
            }
        }
    val isFlyme4Later: Boolean get() = flymeVersionNum >= 4
    val isFlyme5: Boolean get() = flymeVersionNum == 5

    val isOppo: Boolean get() = getSystemProperty("ro.build.version.opporom", "").isNotEmpty()
    val isVivo: Boolean get() = getSystemProperty("ro.vivo.os.version", "").isNotEmpty()
    val isSmartisan: Boolean get() = getSystemProperty("ro.smartisan.version", "").isNotEmpty()

    val is360: Boolean get() = isManufacturer("QIKU", "360")
    val isSamSung: Boolean get() = isManufacturer("samsung")
    val isLeTV: Boolean get() = isManufacturer("LeTV")

    private fun isManufacturer(vararg manufacturers: String): Boolean {
        // A null MANUFACTURER gives false; otherwise a case-insensitive match against any of the
        // given names gives true.
        return Build.MANUFACTURER?.let { current ->
            var result = false
            manufacturers.forEach {
                if (it.equals(current, ignoreCase = true)) {
                    result = true
                    return@forEach
                }
            }
            result
        } ?: false
    }

    // 反射获取rom信息SystemProperties类的get方法
    private fun getSystemProperty(key: String, defaultValue: String): String {
        // A null or non-String return from the reflective call falls back to defaultValue.
        return Reflect.forName("android.os.SystemProperties")
            .call("get", key, defaultValue)
            .value as? String ?: defaultValue
    }
}
