/*
 * Sets up the UMeng analytics and push SDKs, keeps the push device token from registration and
 * sends it to the backend through AppRepository, and builds an intent that opens the app's
 * notification settings. preInit does the early SDK setup on every call, but it calls init only
 * when SP.agreed() is true, so otherwise init has to be called later. The isInit flag makes the
 * body of init run once per process. The register callback stores a changed token in deviceToken
 * and then starts the upload, which runs on Dispatchers.IO in Utils.appScope.
 */
package com.evmedex.im.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.fenlenor.android.helper.NotificationHelper
import com.fenlenor.log.Logger
import com.fenlenor.util.AppUtil
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.PhoneUtil
import com.fenlenor.util.Reflect
import com.fenlenor.util.Utils
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushRegisterCallback
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.android.agoo.honor.HonorRegister
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

object UMengHelper {
    //友盟+APPKey，由友盟+分配的APP ID
    const val APP_KEY = "YOUR_UMENG_APP_KEY"

    //友盟+ 发布渠道
    private val CHANNEL = "Channel"
    /**
     * Stays empty until push registration succeeds, and uploads are skipped while it is blank.
     */
    var deviceToken = ""
    /**
     * Set once by compareAndSet in init and never reset here, so every init call after the first
     * does nothing.
     */
    private val isInit = AtomicBoolean(false)
    /**
     * Pre-init and log setup run on every call, with logging following AppUtil.debugMode, while
     * the full init runs only after SP.agreed() is true.
     */
    fun preInit() {
        val context = ContextHolder.get()
        UMConfigure.preInit(context, APP_KEY, CHANNEL)//预初始化
        UMConfigure.setLogEnabled(AppUtil.debugMode) //设置友盟是否输出日志
        if (SP.agreed()) {
            init(context)
        }
    }

    fun init(context: Context = ContextHolder.get()) {
        // Only the first caller gets true here, so a concurrent or repeated call cannot register
        // the SDK or the vendor channels twice.
        if (isInit.compareAndSet(false, true)) {
            UMConfigure.init(
                context,
                APP_KEY, CHANNEL, 1, "YOUR_UMENG_PUSH_SECRET"
            )//友盟初始化SDK
            HuaWeiRegister.register(context)//华为
            VivoRegister.register(context)//vivo
            HonorRegister.register(context)//荣耀
            // The OPPO and Xiaomi registrations take ContextHolder.get() instead of the context
            // argument, which is the same object only when init was called with its default.
            OppoRegister.register(
                ContextHolder.get(),
                "YOUR_OPPO_APP_KEY",
                "YOUR_OPPO_APP_SECRET"
            )//oppo
            MiPushRegistar.register(
                ContextHolder.get(),
                "YOUR_XIAOMI_APP_ID",
                "YOUR_XIAOMI_APP_KEY",
                false
            )//小米
            MeizuRegister.register(context, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY")//魅族
            // The message and click handlers are attached before register is called, so they are
            // in place when registration finishes.
            val agent = PushAgent.getInstance(context)
            agent.onAppStart()
            agent.pushCheck = true
            // 关闭免打扰模式
            agent.setNoDisturbMode(0, 0, 0, 0)
            //自定义消息接收，接收到推送消息后该方法会被回调
            agent.messageHandler = MyMessageHandler()
            agent.notificationClickHandler = MyNotificationClickHandler()
            //友盟轻推送注册结果回调
            agent.register(object : UPushRegisterCallback {
                //注册成功会返回deviceToken deviceToken是推送消息的唯一标志
                override fun onSuccess(deviceToken: String) {
                    Logger.d("友盟推送 token = $deviceToken")
                    // A token equal to the stored one is ignored, so reporting the same token
                    // again does not cause a second upload.
                    if (deviceToken != UMengHelper.deviceToken) {
                        this@UMengHelper.deviceToken = deviceToken;
                        //上传友盟 token 到IM 后台
                        uploadUMPushDeviceTokenIfNeed()
                    }

                }

                override fun onFailure(errorCode: String, errorDesc: String) {
                    Logger.w("友盟推送注册失败", errorCode, errorDesc)
                }
            })
            if ("OPPO".equals(Build.BRAND, ignoreCase = true)) {
                Reflect.on(Build::class.java).field("BRAND", "_OPPO_")
            }
        }


    }

    fun uploadUMPushDeviceTokenIfNeed() {
        // While no token is known this does nothing, so it can be called at any time and uploads
        // only once registration has filled deviceToken.
        if (deviceToken.isNotBlank()) {
            uploadUMDeviceTokenByIM()
        }
    }

    private fun uploadUMDeviceTokenByIM() {
        // The upload is launched without waiting, and neither its result nor its failure reaches
        // the caller.
        Utils.appScope.launch(Dispatchers.IO) {
            AppRepository.uploadUMDeviceToken(deviceToken)
        }
    }

    /**
     * Each when branch tests the SDK level, and the first match wins: SDK 30 gets the per-app
     * notification settings screen, while SDK 21 gets the app details screen.
     */
    fun createNotificationSettingActivityIntent(packageName: String): Intent {
        val intent = Intent()
        when {
            //android 8.0
            PhoneUtil.getPhoneSDK() >= Build.VERSION_CODES.O -> {
                //这种方案适用于 API 26, 即8.0（含8.0）以上可以用
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                // The package name and uid are also added under plain string keys, next to the
                // standard package extra.
                intent.putExtra("app_package", packageName)
                intent.putExtra("app_uid", PhoneUtil.getUID(packageName))
            }
            //android 4.4
            PhoneUtil.getPhoneSDK() >= Build.VERSION_CODES.KITKAT -> {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse("package:$packageName")
            }
            //android 2.3
            PhoneUtil.getPhoneSDK() >= Build.VERSION_CODES.GINGERBREAD -> {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", packageName, null)
            }
            //更低版本
            else -> {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setClassName(
                    "com.android.settings",
                    "com.android.setting.InstalledAppDetails"
                )
                intent.putExtra(
                    "com.android.settings.ApplicationPkgName",
                    packageName
                )
            }
        }
        return intent
    }


    fun clearChartNotify(){
        // Any exception from cancelAll is caught and only printed, so a failure here never reaches
        // the caller.
        kotlin.runCatching {
            NotificationHelper.cancelAll()
        }.exceptionOrNull()?.printStackTrace()
    }
}
