package app.update

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * 设备与应用签名信息
 */
object DeviceInfo {

    /**
     * 调试包（debuggable）视为测试设备
     */
    @JvmStatic
    fun isInvalid(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * 应用签名证书的 SHA-1（十六进制），取不到时为空串
     */
    @JvmStatic
    fun getCertSign(context: Context): String = try {
        val signatures = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        hex(MessageDigest.getInstance("SHA1").digest(signatures!![0].toByteArray()))
    } catch (e: Exception) {
        ""
    }

    /**
     * 系统平台指纹（Build.FINGERPRINT）的 SHA-256（十六进制）
     */
    @JvmStatic
    fun getPlatformSign(): String =
        hex(MessageDigest.getInstance("SHA-256").digest((Build.FINGERPRINT ?: "").toByteArray()))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
