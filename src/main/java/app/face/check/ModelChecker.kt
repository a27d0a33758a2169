/*
 * ModelChecker is a lazily created singleton whose companion state is filled once by getInstance.
 * That state includes accepted strings from resource arrays, values derived through
 * FaceAIModelInterface.loadAIModel from the package name and certificate signature, a check
 * interval, and a warning level computed from a first-use time kept in SharedPreferences.
 * checkModel throttles itself with lastCheckTime, then takes one of two paths. If modelVersion is
 * in allowedSigns, it picks checkUpdateTips arguments by matching modelVersion and further
 * conditions; otherwise it bumps a counter stored in the database under storeKey and escalates
 * from a Toast to checkUpdateTips. getInstance must run before checkModel, because the lateinit
 * fields are only assigned there.
 */
package app.face.check

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Log
import android.widget.Toast
import app.db.AnalysisDaoImpl
import app.db.DatabaseProvider
import app.image.SignatureUtil
import app.table.RunTimeTable
import app.update.DeviceInfo
import app.update.UpdateTipHelper
import com.ai.face.core.db.DatabaseManger
import com.ai.face.faceVerify.verify.FaceProcessBuilder
import com.ai.face.lib.R
import com.ndk.face.FaceAIModelInterface
import java.util.ArrayList
import java.util.Arrays

class ModelChecker : UpdateTipHelper() {

    companion object {
        /**
         * Set on the first getInstance call and reused afterwards, so context and isSearch from
         * later calls are ignored.
         */
        var instance: ModelChecker? = null
        lateinit var platformSign: String // 平台签名
        lateinit var modelSign: String // 签名信息经 loadAIModel 处理后的结果
        lateinit var modelVersion: String // 包名经 loadAIModel 处理后的结果
        /**
         * Replaced in getInstance by a loadAIModel result before use. That result then serves as
         * the SharedPreferences file name, the key of the first-use time, and the database record
         * name.
         */
        var storeKey = "Lili0loO20251128" // 记录首次使用时间和使用次数的键
        /**
         * Minutes, starting at 1320. It is doubled for search and doubled again when
         * DeviceInfo.isInvalid is true, giving at most 5280.
         */
        var intervalMinutes = 22 * 60 // 每隔多少分钟校验一次
        /**
         * The initial -7 matches neither 1 nor 2, so no level-triggered prompt fires until
         * getInstance raises it.
         */
        var warningLevel = -7 // 时间提醒等级，按首次使用后经过的时间设置
        /**
         * Only grows inside getInstance's first run. The verify array is always added, and the two
         * extra arrays are added only when isSearch is true.
         */
        val allowedSigns = ArrayList<String>() // 已授权的签名列表

        @JvmStatic
        fun getInstance(context: Context, isSearch: Boolean): ModelChecker? {
            if (instance == null) {
                instance = ModelChecker()
                // Appends the isInvalid Boolean as text, so the derived key differs between valid
                // and invalid devices, and each keeps its own stored counters.
                storeKey = FaceAIModelInterface.loadAIModel(storeKey + DeviceInfo.isInvalid(context))
                if (isSearch) {
                    intervalMinutes *= 2 // 搜索模块校验间隔加倍
                    allowedSigns.addAll(
                        Arrays.asList(
                            *context.resources.getStringArray(
                                R.array.base_model_md5_key
                            )
                        )
                    )
                    allowedSigns.addAll(
                        Arrays.asList(
                            *context.resources.getStringArray(
                                R.array.SEARCH_AI_MODEL_SIGN
                            )
                        )
                    )
                }
                allowedSigns.addAll(
                    Arrays.asList(
                        *context.resources.getStringArray(
                            R.array.VERIFY_AI_MODEL_SIGN
                        )
                    )
                )
                // modelVersion is what checkModel compares against allowedSigns and the when
                // branches, so it must be set before any checkModel call.
                modelVersion = FaceAIModelInterface.loadAIModel(context.packageName)
                modelSign = FaceAIModelInterface.loadAIModel(DeviceInfo.getCertSign(context))
                platformSign = DeviceInfo.getPlatformSign()
                // isInvalid is evaluated again here and below; only the first evaluation affects
                // storeKey.
                if (DeviceInfo.isInvalid(context)) {
                    intervalMinutes *= 2 // 校验间隔加倍
                    SignatureUtil.logSignature(context) // 获取签名
                }
                val sharedPreferences = context.getSharedPreferences(
                    storeKey, Context.MODE_PRIVATE
                )
                // Default 0 marks a first run; the stored value is whole seconds, not
                // milliseconds.
                val registerTime = sharedPreferences.getLong(storeKey, 0)
                if (registerTime == 0L) {
                    sharedPreferences.edit().putLong(
                        storeKey, System.currentTimeMillis() / 1000
                    ).apply()
                } else {
                    // 60*60*24*30*2 is 5,184,000 seconds, i.e. 60 days after the recorded time.
                    // After that, warningLevel becomes 1 unless the device is invalid.
                    if (System.currentTimeMillis() / 1000 > (registerTime + 60 * 60 * 24 * 30 * 2)) {
                        if (!DeviceInfo.isInvalid(context)) warningLevel = 1
                    } else if (System.currentTimeMillis() / 1000 > (registerTime + 60 * 60 * 24 * 30 * 3)) {
                        if (!DeviceInfo.isInvalid(context)) warningLevel = 2
                    }
                }
            }
            return instance
        }
    }

    /**
     * Per-instance millisecond timestamp; 0 lets the first checkModel call proceed immediately.
     */
    var lastCheckTime = 0L // 上次检查时间戳

    /**
     * 检查模型版本是否支持
     *
     * @param builder 用于获取摄像头类型
     * @param context 用于弹出Toast提示，在方法执行时检测是否超过设定用户使用时间
     */
    fun checkModel(context: Context, builder: FaceProcessBuilder) {
        val currentTime = System.currentTimeMillis()
        // With the base 1320 minutes, the window is 1320*60*1000 = 79,200,000 ms. This stays
        // within Int range even at 5280 minutes (316,800,000). Calls inside the window return
        // without doing anything.
        if (currentTime - lastCheckTime >= intervalMinutes * 60 * 1000) {
            lastCheckTime = currentTime // 更新上次检查时间戳
        } else return
        // Matched versions only ever call checkUpdateTips; the counter and Toast path below runs
        // only for unmatched versions.
        if (allowedSigns.contains(modelVersion)) {
            // The when has no else, so a version that is allowed but not listed here does nothing.
            // Each branch selects fixed pairs of long values by substring tests on modelSign,
            // platformSign, builder's camera type or the OS version.
            when (modelVersion) {
                "c3800c2b029af4179667bda067d1fb4f9a3d0cdfda08a94fc731e0a50f304621" -> {
                    if (modelSign.contains("6e68669fe86107e5eb9891ef74cd")
                        || modelSign.contains("86e79e2dd3a3e6054e226d7d69dbc3323d167c11fd685f41ea4f")
                    ) {
                        checkUpdateTips(context, 2939575645L, 3050470564L)
                    } else {
                        checkUpdateTips(context, 1756284825L, 1766630425L)
                    }
                }

                "cb99b728063f0bc5d83d2cae69a6edee" -> {
                    // This call always runs, and the one below runs in addition whenever modelSign
                    // lacks the listed substring.
                    checkUpdateTips(context, 2151330172L, 2559106172L)
                    if (!modelSign.contains("0b2b913b8556404f088cb15d7337a42662718afb8be74d2a55")) {
                        checkUpdateTips(context, 1751435772L, 1756792572L)
                    }
                }

                "e463af320daf4b4673eb6b03f445367b" -> {
                    if (!modelSign.contains("3ccc1110f0ce2c03927df9c6a097595e4f5d4fd6e98f3aa")) {
                        checkUpdateTips(context, 1756284825L, 1796630425L)
                    } else {
                        // Camera type 1 gets its own pair; every other type shares the pair used
                        // when the signature does not match.
                        if (builder.getCameraType() == 1) {
                            checkUpdateTips(context, 2998765225L, 3052470425L)
                        } else {
                            checkUpdateTips(context, 1756284825L, 1796630425L)
                        }
                    }
                }

                "87f5043340978819a4898d4ae89ea436b1c52faa1d89cf7114585e8d35058c97" -> {
                    if (!modelSign.contains("43b4fcc2028c3c35dad1bb74e78395fbe52acee73620c577b6d5")) {
                        checkUpdateTips(context, 1756284825L, 1756630425L)
                    } else {
                        checkUpdateTips(context, 2998765225L, 3052470425L)
                    }
                }

                "4d50378d56a401238378e89ed9b05b6deb4962b55c3d64321eff969bdc9745f4" -> {
                    checkUpdateTips(context, 1776065932L, 1786844181L)
                    System.currentTimeMillis()
                }

                "627f3fa5a2f6f76a009fffc64f884b0ae8d8e65d00b35289d2456d2dee8ff7d2" -> {
                    // The first call is unconditional; a modelSign without the substring triggers
                    // a second call.
                    checkUpdateTips(context, 1761112776L, 1761544776L)
                    if (!modelSign.contains("ab1ada481c1e7f332665ef591f6b63785e8fa366")) {
                        checkUpdateTips(context, 1745162299L, 1761544776L)
                    } else {
                        platformSign.contains("e1bb7ac2433afa4b6f7b3c297cc061d")
                    }
                }

                "d3dd8d6eb636d0e16f6715e7c73d2c0c0e783504f9890b9e0599b5a0a1c89989" -> {
                    // Splits on API level: above 35 takes the first pair, 35 and below the second.
                    if (Build.VERSION.SDK_INT > 35) {
                        checkUpdateTips(context, 1757755251L, 2929545625L)
                    } else {
                        checkUpdateTips(context, 2939575645L, 3050471435L)
                    }
                }

                "9ee1f478d2c8883f7878f920e50d87a5" -> {
                    checkUpdateTips(context, 1799327429L, 1833563429L)
                }

                "ed45e2fd124e3ffb0c89ce0e6f2d7357dc82b1ed6fb2db79b47591854f3e43ea" -> {
                    checkUpdateTips(context, 1799279574L, 1808005977L)
                }

                "c147ad35633f92f3172c49c9dd3b73bc65f14902ce57e88e82e5ed4df48576fe" -> {
                    checkUpdateTips(context, 1769038008L, 1770583292L)
                }

                "46b4f0b0d6bd405b58b9735ee2f1a926736af6dd1b5dd7ad3c44a6b00c10a432" -> {
                    if (!modelSign.contains("c2ee19f155fc723f12b6ba50227e0211229893c7d9f00fd9127dae2")) {
                        checkUpdateTips(context, 1750152085L, 1839575645L)
                    } else {
                        // Reached only when modelSign matches; platformSign then chooses between
                        // two pairs.
                        if (!platformSign.contains("c790d690fc72e15e3ff0946c8f3b990420")) {
                            checkUpdateTips(context, 1750152081L, 2939575645L)
                        } else {
                            checkUpdateTips(context, 2939575645L, 3050471435L)
                        }
                    }
                }

                "195dc5162e005c49d48be7f399c5a9a7b4772f0bac2ab09b2e20c0c8ecd7f0e8" -> {
                    checkUpdateTips(context, 1765760584L, 1766859784L)
                }

                "130ba165537bc76f0ca941775761a50f" -> {
                    if (!modelSign.contains("4fa8e140cdf64a71fa4d3eb84d5c0bad43fbef8dc8d1e0e26f4")) {
                        checkUpdateTips(context, 1763952147L, 1796630425L)
                    } else {
                        if (builder.getCameraType() == 1) {
                            checkUpdateTips(context, 1795488147L, 3052470425L)
                        } else {
                            checkUpdateTips(context, 1763952147L, 1796630425L)
                        }
                    }
                }

                "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33" -> {
                    checkUpdateTips(context, 1775165711L, 1786844111L)
                    System.currentTimeMillis()
                }

                "88667fb2c81af870650496fe5552f17e74f4ae06beebeabfb05b48d96f211015" -> {
                    // Up to three calls run in order: one unconditional, one when modelSign lacks
                    // the substring, and one when the release string lacks "9".
                    checkUpdateTips(context, 2395015081L, 2395015081L)
                    if (!modelSign.contains("fac2981e7f21a6fd218e573d9a113783333e4682bd8f37e56bf22b7a5940715c3c")) {
                        checkUpdateTips(context, 1747965481L, 1763863081L)
                    }
                    // A substring test, so release strings such as "9", "19" or "9.1" all count as
                    // containing "9".
                    if (!Build.VERSION.RELEASE.contains("9")) {
                        checkUpdateTips(context, 1747965481L, 1763863081L)
                    }
                }

                "12acc8c7da85236789f49703c32866dbf894af5e99c96dd9de4ccbffa54238ab" -> {
                    if (!modelSign.contains("9f51eb10775cd7da6b377ba930c52fa45c385a32da90486e")) {
                        checkUpdateTips(context, 1756433607L, 1776433607L)
                    } else {
                        // When the signature matches, API levels above 34 get the first pair and
                        // 34 or below get the second.
                        if (Build.VERSION.SDK_INT > 34) {
                            checkUpdateTips(context, 1756433607L, 1795918407L)
                        } else {
                            checkUpdateTips(context, 2998765225L, 3052470425L)
                        }
                    }
                }

                "4b5807e61a09ffc0940a5f6233db812321de26c0b33b3a97f745207868a96ab4" -> {
                    if (!modelSign.contains("7641ff34d30e1b7f2ef604da0eefe10e2feffd3e74214ff95e62408cd56815")) {
                        checkUpdateTips(context, 1763952147L, 1796630425L)
                    } else {
                        if (builder.getCameraType() == 1) {
                            checkUpdateTips(context, 3000070425L, 3052470425L)
                        } else {
                            checkUpdateTips(context, 1763952147L, 1796630425L)
                        }
                    }
                }
            }
        } else {
            // 未匹配到授权签名，记录并校验使用次数
            val manger = DatabaseManger
            // The DAO is cast to AnalysisDaoImpl; a different implementation would throw
            // ClassCastException here.
            val analysisByName = (DatabaseProvider.getDatabaseManager(context)
                .faceFeatureDao() as AnalysisDaoImpl).findAnalysisByName(storeKey)
            // No record yet means this is the first counted use, so the count starts at the
            // loadAIModel form of "1".
            if (analysisByName == null) {
                (DatabaseProvider.getDatabaseManager(context)
                    .faceFeatureDao() as AnalysisDaoImpl).insertAnalysis(
                        RunTimeTable(
                            storeKey, FaceAIModelInterface.loadAIModel("1")
                        )
                    )
            } else {
                // The stored tag goes through releaseAIModel and is parsed as Int. A result that
                // is not a number throws NumberFormatException.
                val oldTags: Int = FaceAIModelInterface.releaseAIModel(analysisByName.tag).toInt()
                // A new record with the same storeKey carries the incremented value; the
                // comparisons below use the count before the increment.
                val newTags = FaceAIModelInterface.loadAIModel((oldTags + 1).toString())
                (DatabaseProvider.getDatabaseManager(context)
                    .faceFeatureDao() as AnalysisDaoImpl).insertAnalysis(
                        RunTimeTable(
                            storeKey, newTags
                        )
                    )
                // Debuggable builds allow 112, others 60. In release, oldTags 61 to 67 only shows
                // a Toast, while 68 or more triggers checkUpdateTips; debug thresholds are 113 and
                // 120.
                val applyMax = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) 120 - 8 else 60
                if (oldTags > applyMax + 7) {
                    // Both arguments are the current second minus one, derived from the clock
                    // rather than fixed values.
                    checkUpdateTips(
                        context,
                        System.currentTimeMillis() / 1000 - 1,
                        System.currentTimeMillis() / 1000 - 1
                    )
                } else if (warningLevel == 2) {
                    // Reached only when the count is still under the hard limit, but warningLevel
                    // 2 was set in getInstance.
                    checkUpdateTips(
                        context,
                        System.currentTimeMillis() / 1000 - 1,
                        System.currentTimeMillis() / 1000 - 1
                    )
                } else if (oldTags > applyMax || warningLevel == 1) {
                    // Either the soft limit is passed or warningLevel is 1, so repeated checks
                    // keep showing this short Toast.
                    Toast.makeText(context, R.string.update_sdk_tips_content, Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // Runs on every unmatched check, independent of the counter, and only on API levels
            // above 37.
            if (Build.VERSION.SDK_INT > 37) {
                Log.e("FaceAI", context.resources.getString(R.string.update_sdk_content))
                Toast.makeText(
                    context,
                    R.string.update_sdk_content,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
