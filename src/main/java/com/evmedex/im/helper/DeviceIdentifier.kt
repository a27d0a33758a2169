/*
 * Returns a stable device ID. It checks SharedPreferences first, then a backup file in filesDir,
 * and only generates a new ID when both are empty. A newly generated ID is written to both stores
 * by saveDeviceId, so later calls return it. Generation hashes ANDROID_ID together with build
 * fields into a name-based UUID, so the same inputs always produce the same ID.
 */
package com.evmedex.im.helper

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.content.edit
import java.io.File
import java.util.UUID

/**
 * 设备标识工具类
 *
 * 用于生成和管理设备唯一标识
 */
object DeviceIdentifier {

    /**
     * 获取最佳设备ID
     * 优先获取持久化存储的ID，如果不存在则生成新的ID
     *
     * @param context 应用上下文
     * @return 设备唯一标识
     */
    fun getBestDeviceId(context: Context): String {
        // 尝试从SharedPreferences获取持久化的设备ID
        val prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE)
        var deviceId = prefs.getString("persistent_device_id", "")

        // 如果没有保存的ID，尝试其他方法或生成新ID
        if (deviceId.isNullOrEmpty()) {
            // 尝试从设备备份存储获取ID
            try {
                val backupFile = File(context.filesDir, "device_id_backup.txt")
                if (backupFile.exists()) {
                    // An ID recovered from the backup file is returned as read and is not copied
                    // back into preferences.
                    deviceId = backupFile.readText()
                }
            } catch (e: Exception) {
                // 忽略错误
            }

            // 如果仍然没有ID，生成新ID并保存
            if (deviceId.isNullOrEmpty()) {
                deviceId = generateNewDeviceId(context)
                // Save to both stores so either one can restore the ID later.
                saveDeviceId(context, deviceId!!)
            }
        }

        // The value is non-empty here, because it was either found or just generated.
        return deviceId!!
    }

    /**
     * 生成新的设备ID
     *
     * 基于多种设备信息生成唯一ID
     *
     * @param context 应用上下文
     * @return 新生成的设备ID
     */
    private fun generateNewDeviceId(context: Context): String {
        var androidId: String? = null
        try {
            androidId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )
        } catch (e: SecurityException) {
            e.printStackTrace()
        }

        val stringBuilder = StringBuilder()
        // A null, empty or excluded ANDROID_ID is skipped, and the build fields are appended
        // regardless.
        if (androidId != null && androidId.length > 0 && androidId != "9774d56d682e549c") {
            stringBuilder.append(androidId)
        }
        stringBuilder.append(Build.BOARD)
        stringBuilder.append(Build.BRAND)
        stringBuilder.append(Build.MODEL)
        stringBuilder.append(Build.DEVICE)

        // A random UUID is used only if every appended part was empty.
        return if (stringBuilder.isNotEmpty()) {
            // nameUUIDFromBytes builds an MD5-based version-3 UUID, so identical input always
            // gives an identical ID.
            UUID.nameUUIDFromBytes(stringBuilder.toString().toByteArray()).toString()
        } else {
            UUID.randomUUID().toString()
        }
    }

    /**
     * 保存设备ID
     *
     * 同时保存到SharedPreferences和内部存储文件
     *
     * @param context 应用上下文
     * @param deviceId 设备ID
     */
    private fun saveDeviceId(context: Context, deviceId: String) {
        // 保存到SharedPreferences
        val prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE)
        prefs.edit {
            putString("persistent_device_id", deviceId)
        }

        // 同时保存到设备备份存储
        try {
            val backupFile = File(context.filesDir, "device_id_backup.txt")
            // If the backup write fails, the error is only logged and the preferences copy
            // remains.
            backupFile.writeText(deviceId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
