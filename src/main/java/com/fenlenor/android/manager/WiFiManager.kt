/*
 * Wraps the platform Wi-Fi service, fetched lazily from the application context in ContextHolder,
 * and turns its callbacks into suspend calls. Switching the radio on or off and scanning each
 * register a one-shot BroadcastReceiver, which unregisters itself on its first matching broadcast
 * or when the coroutine is cancelled. autoConnectWiFiHotspot turns Wi-Fi on if needed and hands
 * off to connectWiFiHotspot. That method reuses or adds a saved configuration, enables it, and
 * waits on NetworkManager's type monitor to settle before checking the SSID, retrying once. The
 * public scan overloads ask for coarse location permission before scanning.
 */
package com.fenlenor.android.manager

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.DhcpInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fenlenor.functional.Optional
import com.fenlenor.log.Logger
import com.fenlenor.util.ContextHolder
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("MissingPermission")
object WiFiManager {
    fun isWifiEnable() = wifiMgr.isWifiEnabled

    /**
     * The lock is not reference counted, so one release undoes any number of acquires. The isHeld
     * checks below make repeated acquire or release calls no-ops.
     */
    private val wifiLock by lazy {
        val wifiMgr = wifiMgr

        wifiMgr.createWifiLock("WiFiManager").also {
            with(it) {
                setReferenceCounted(false)
            }
        }
    }
    fun acquireWifiLock() {
        if (!wifiLock.isHeld) {
            wifiLock.acquire()
        }
    }
    fun releaseWifiLock() {
        if (wifiLock.isHeld) {
            wifiLock.release()
        }
    }

    /**
     * The first access needs ContextHolder to already hold a context. The application context is
     * used so the service outlives any single activity.
     */
    private val wifiMgr by lazy {
        ContextHolder.get().applicationContext.run {
            getSystemService(Context.WIFI_SERVICE) as WifiManager
        }
    }
    /**
     * Resumes false at once if the platform rejects the request. Otherwise it suspends until a
     * state-change broadcast reports ENABLED. There is no timeout: if that state never arrives, it
     * stays suspended until the caller cancels.
     */
    suspend fun wifiEnabled() = suspendCancellableCoroutine<Boolean> {
        val wifiMgr = wifiMgr

        if (!wifiMgr.setWifiEnabled(true)) {
            it.resume(false)
            return@suspendCancellableCoroutine
        }

        // Waits once for the WIFI state to become enabled
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                    == WifiManager.WIFI_STATE_ENABLED) {
                    // Unregistering before resuming keeps the receiver firing at most once. The
                    // isActive check skips resuming a continuation that was already cancelled.
                    ContextHolder.get().unregisterReceiver(this)
                    if (it.isActive) {
                        it.resume(true)
                    }
                }
            }
        }

        ContextHolder.get().registerReceiver(
            receiver,
            IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        )

        // Cancellation removes the receiver so it does not outlive the waiting coroutine.
        it.invokeOnCancellation {
            ContextHolder.get().unregisterReceiver(receiver)
        }
    }
    /**
     * Mirrors wifiEnabled but waits for the DISABLED state. It resumes false when the platform
     * refuses to turn the radio off.
     */
    suspend fun wifiDisabled() = suspendCancellableCoroutine<Boolean> {
        val wifiMgr = wifiMgr

        if (!wifiMgr.setWifiEnabled(false)) {
            it.resume(false)
            return@suspendCancellableCoroutine
        }

        // Waits once for the WIFI state to become disabled
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                    == WifiManager.WIFI_STATE_DISABLED) {
                    ContextHolder.get().unregisterReceiver(this)
                    if (it.isActive) {
                        it.resume(true)
                    }
                }
            }
        }

        ContextHolder.get().registerReceiver(
            receiver,
            IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
        )

        it.invokeOnCancellation {
            ContextHolder.get().unregisterReceiver(receiver)
        }
    }
    /**
     * The receiver is registered before startScan so the result broadcast cannot arrive unheard.
     * The first SCAN_RESULTS_AVAILABLE broadcast resumes with whatever scanResults holds then.
     * Each signal level is mapped onto 100 steps, giving 0 to 99.
     */
    private suspend fun scanWIFI() = suspendCancellableCoroutine<Array<WiFiHotspot>> {
        // Collects the results of a single scan
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                ContextHolder.get().unregisterReceiver(this)
                if (it.isActive) {
                    it.resume(wifiMgr.scanResults.map { result ->
                        WiFiHotspot(
                            result.SSID,
                            result.BSSID,
                            result.capabilities,
                            WifiManager.calculateSignalLevel(result.level, 100),
                            when {
                                // Order matters because "WPA2" contains "WPA".
                                // "[WPA2-PSK-CCMP][ESS]" gives WPA2 and "[WPA-PSK-TKIP]" gives
                                // WPA. A mixed "[WPA-PSK][WPA2-PSK]" also gives WPA2.
                                result.capabilities.contains("WPA2") -> EncryptionType.WPA2
                                result.capabilities.contains("WPA") -> EncryptionType.WPA
                                result.capabilities.contains("WEP") -> EncryptionType.WEP
                                else -> EncryptionType.UNKNOWN
                            },
                            false
                        )
                    }.toTypedArray())
                }
            }
        }

        ContextHolder.get().registerReceiver(
            receiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        )

        it.invokeOnCancellation {
            ContextHolder.get().unregisterReceiver(receiver)
        }

        val wifiMgr = wifiMgr

        wifiMgr.startScan()
    }
    /**
     * A denied permission yields an empty array instead of scanning, so callers cannot tell a
     * refusal from an empty air.
     */
    suspend fun scanWIFI(activity: FragmentActivity): Array<WiFiHotspot> =
        if (!PermissionManager.coRequestAllPermissions(
            activity as ComponentActivity,
            "请授予粗略定位权限，以便扫描WIFI热点信息",
            Manifest.permission.ACCESS_COARSE_LOCATION
        )) {
            arrayOf()
        } else {
            scanWIFI()
        }
    suspend fun scanWIFI(fragment: Fragment): Array<WiFiHotspot> =
        if (!PermissionManager.coRequestAllPermissions(
            fragment,
            "请授予粗略定位权限，以便扫描WIFI热点信息",
            Manifest.permission.ACCESS_COARSE_LOCATION
        )) {
            arrayOf()
        } else {
            scanWIFI()
        }

    /**
     * Returns null when NetworkManager reports no Wi-Fi connection or connectionInfo is null. The
     * SSID is unquoted so it compares with the plain names passed to connectWiFiHotspot. The
     * capabilities slot carries connectionInfo.toString(), and the final flag marks the hotspot as
     * connected.
     */
    fun getConnectedWifiHotSpot(): WiFiHotspot? {
        return if (!NetworkManager.isWifiConnected()) null else {
            val connectionInfo = wifiMgr.connectionInfo ?: return null

            WiFiHotspot(
                connectionInfo.ssid.removeDoubleQuotes(),
                connectionInfo.bssid ?: "",
                connectionInfo.toString(),
                WifiManager.calculateSignalLevel(connectionInfo.rssi, 100),
                EncryptionType.UNKNOWN,
                true
            )
        }
    }
    /**
     * Sets fields per encryption type, then adds the shared cipher and protocol bits. It expects
     * the bitsets to have been cleared first, as createWifiConfiguration does.
     */
    private fun WifiConfiguration.setEncryptionType(encryptionType: EncryptionType, password: String) {
        when(encryptionType) {
            EncryptionType.WPA, EncryptionType.WPA2 -> {
                // WPA、WPA2认证
                this.let {
                    it.preSharedKey = password.surroundDoubleQuotes()
                    it.hiddenSSID = true
                    it.status = WifiConfiguration.Status.ENABLED
                }
            }
            EncryptionType.WEP -> {
                // WEP认证
                this.let {
                    it.hiddenSSID = true
                    // 密码
                    it.wepKeys[0] = password.surroundDoubleQuotes()
                    // 定义对加密方法的认证
                    it.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    // WEP密钥索引
                    //它必须是0到3范围内的整数值
                    it.wepTxKeyIndex = 0
                }
            }
            else -> {
                // 无加密认证
                this.let {
                    it.wepKeys[0] = ""
                    it.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    it.wepTxKeyIndex = 0
                }
            }
        }

        // These ciphers and both protocols are set for every encryption type, on top of
        // whatever the branch above set; WPA_PSK only for WPA and WPA2.
        this.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        this.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        this.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        this.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)

        // WEP and open networks keep only the KeyMgmt.NONE bit set in their branch above.
        if (encryptionType == EncryptionType.WPA || encryptionType == EncryptionType.WPA2) {
            this.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        }

        this.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        this.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)

        this.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        this.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
    }
    /**
     * Strips quotes only when both ends carry one: "\"Home\"" becomes "Home", while "Home" stays
     * unchanged.
     */
    private fun String.removeDoubleQuotes() = removeSurrounding("\"")
    /**
     * Saved configurations store SSID and key as quoted strings, so "Home" becomes "\"Home\"" for
     * comparison and storage.
     */
    private fun String.surroundDoubleQuotes() = "\"$this\""
    /**
     * Clearing every bitset first means only the bits from setEncryptionType remain.
     */
    private fun createWifiConfiguration(ssid: String, encryptionType: EncryptionType, password: String) =
        WifiConfiguration().also { wifiConfiguration ->
            // 清空
            wifiConfiguration.allowedAuthAlgorithms.clear()
            wifiConfiguration.allowedGroupCiphers.clear()
            wifiConfiguration.allowedKeyManagement.clear()
            wifiConfiguration.allowedPairwiseCiphers.clear()
            wifiConfiguration.allowedProtocols.clear()
            // 名字
            wifiConfiguration.SSID = ssid.surroundDoubleQuotes()
            wifiConfiguration.setEncryptionType(encryptionType, password)
        }

    /**
     * Tries to remove every saved configuration whose quoted SSID matches; map runs all removals
     * before all checks them. The result is true only if each removal succeeded, so no match at
     * all gives true. Any exception is logged and yields false.
     */
    fun removeWifi(ssid: String) = try {
        val wifiMgr = wifiMgr

        wifiMgr.configuredNetworks.filter {
            it.SSID == ssid.surroundDoubleQuotes()
        }.map {
            wifiMgr.removeNetwork(it.networkId)
        }.all {
            it
        }
    } catch (e: Exception) {
        Logger.printThrowable(e)

        false
    }

    /**
     * Returns true at once if already connected to this SSID. Otherwise it reuses the first saved
     * configuration with the quoted name, or adds a new one. addNetwork reports failure as -1, and
     * that id is still passed on to enableNetwork.
     */
    suspend fun connectWiFiHotspot(ssid: String, encryptionType: EncryptionType, password: String): Boolean {
        val connectedWifiHotspot = getConnectedWifiHotSpot()

        if (connectedWifiHotspot?.SSID == ssid) {
            return true
        }

        val wifiMgr = wifiMgr

        val networkId = wifiMgr.configuredNetworks.firstOrNull {
            it.SSID == ssid.surroundDoubleQuotes()
        }?.networkId ?: wifiMgr.addNetwork(createWifiConfiguration(ssid, encryptionType, password))

        if (wifiMgr.enableNetwork(networkId, true)) {
            // Suspends until the monitor emits a type other than CONNECTING or NONE, logging each
            // state it sees. The SSID is checked afterwards because the settled connection may
            // belong to another network.
            NetworkManager.networkTypeMonitor().firstOrNull {
                Logger.info("current state = ${it.first}")

                it.first != NetworkType.CONNECTING && it.first != NetworkType.NONE
            }

            if (getConnectedWifiHotSpot()?.SSID == ssid) {
                return true
            }

            // One retry: disconnect, re-enable the same id, then wait and check again exactly as
            // above. A second miss falls through to false.
            wifiMgr.disconnect()
            if (wifiMgr.enableNetwork(networkId, true)) {
                NetworkManager.networkTypeMonitor().firstOrNull {
                    Logger.info("current state = ${it.first}")

                    it.first != NetworkType.CONNECTING && it.first != NetworkType.NONE
                }

                if (getConnectedWifiHotSpot()?.SSID == ssid) {
                    return true
                }
            }
        }

        return false
    }
    /**
     * 自动连接WIFI热点
     *
     * @param ssid WIFI名称
     * @param encryptionType 加密类型
     * @param password WIFI密码
     * @return Boolean 是否连接成功
     */
    suspend fun autoConnectWiFiHotspot(ssid: String, encryptionType: EncryptionType, password: String): Boolean {
        // 判断是否打开了WiFi
        if (isWifiEnable()) {
            return connectWiFiHotspot(ssid, encryptionType, password)
        }

        // 尝试打开WIFI
        if (wifiEnabled()) {
            return connectWiFiHotspot(ssid, encryptionType, password)
        }

        return false
    }

    /**
     * Any exception while reading the DHCP info becomes Optional.None instead of propagating.
     */
    fun getDhcpInfo(): Optional<DhcpInfo> = try {
        Optional.ofNullable(wifiMgr.dhcpInfo)
    } catch (e: Exception) {
        Optional.None
    }
}
