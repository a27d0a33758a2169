/*
 * Keeps a run check for face searches: initialize fills shared static state once, and
 * performSearch reads that state, so initialize must run first because signList and the derived
 * strings stay null until then. initialize passes a fixed seed, the package name and the
 * certificate signature through FaceAIModelInterface.loadAIModel, loads the resource sign list,
 * and stores a first-run time in SharedPreferences that can raise licenseState. performSearch runs
 * at most once per intervalSeconds. If the derived package name is in the list, it passes a pair
 * of values per case to the inherited checkUpdateTips. Otherwise it keeps an encoded call counter
 * in the database and reacts once the counter passes a random threshold.
 */
package app.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ai.face.core.db.DatabaseManger;
import com.ai.face.faceSearch.search.SearchProcessBuilder;
import com.ai.face.lib.R;
import com.ndk.face.FaceAIModelInterface;

import app.db.AnalysisDao;
import app.db.AnalysisDaoImpl;
import app.db.DatabaseProvider;
import app.image.SignatureUtil;
import app.table.RunTimeTable;
import app.update.DeviceInfo;
import app.update.UpdateTipHelper;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * 人脸搜索管理类，继承自UpdateTipHelper基类。
 * 负责在人脸搜索时按时间间隔校验授权信息。
 * 使用单例模式确保全局唯一实例。
 *
 */
public final class FaceSearchManager extends UpdateTipHelper {
    // 静态常量和变量
    public static List<String> signList;
    /**
     * prefsKey starts as a fixed seed and is replaced in initialize. From then on it serves as the
     * SharedPreferences file name, the preference key, the database row key and the log tag.
     * packageName and modelPath hold the loadAIModel results for the package name and the
     * certificate signature.
     */
    public static String packageName, prefsKey = "I1O0i1I20251128", modelPath;
    public static FaceSearchManager instance = null;
    public static String hashKey;
    /**
     * licenseState stays -7 unless initialize sets it to 1 or 2, and performSearch reacts only to
     * those two values. intervalSeconds is the minimum gap between checks, raised to 120 when
     * isInvalid returns true.
     */
    public static int licenseState = -7, intervalSeconds = 60;

    /**
     * 初始化人脸搜索管理器实例。
     *
     * @param context 应用上下文，用于读取资源和共享偏好设置
     * @return 初始化后的 FaceSearchManager 实例
     */
    public static FaceSearchManager initialize(Context context) {

        // Only the first call does the setup; later calls return the same instance and ignore
        // their context.
        if (instance == null) {
            // 使用单例模式确保只创建一次实例
            instance = new FaceSearchManager();
            // The boolean from isInvalid is appended as "true" or "false", so the derived key
            // differs between the two kinds of device.
            prefsKey = FaceAIModelInterface.loadAIModel(prefsKey + DeviceInfo.isInvalid(context));
            signList = Arrays.asList(context.getResources().getStringArray(R.array.SEARCH_AI_MODEL_SIGN));
            packageName = FaceAIModelInterface.loadAIModel(context.getPackageName());

            modelPath = FaceAIModelInterface.loadAIModel(DeviceInfo.getCertSign(context));
            hashKey = DeviceInfo.getPlatformSign();

            // 检查设备是否为测试设备，并调整校验间隔
            if (DeviceInfo.isInvalid(context)) {
                intervalSeconds = 120;
                SignatureUtil.logSignature(context);
            }

            // 获取全局共享偏好设置实例
            SharedPreferences preferences = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);

            // 首次运行时记录时间戳，之后根据已过时间设置授权状态
            if (preferences.getLong(prefsKey, 0) == 0) {
                // The stored value is in seconds, and 0 means absent because 0 is also the default
                // passed to getLong.
                preferences.edit().putLong(prefsKey, System.currentTimeMillis() / 1000).apply();
            } else if (System.currentTimeMillis() / 1000 > preferences.getLong(prefsKey, 0) + 6480000L) {
                // licenseState becomes 1 only once the stored first-run time plus 6480000 seconds
                // has passed, and never when isInvalid is true. For example, with a stored 1000
                // and a current time of 6481001 it becomes 1.
                if (!DeviceInfo.isInvalid(context)) {
                    licenseState = 1;
                }
            } else if (System.currentTimeMillis() / 1000 > preferences.getLong(prefsKey, 0) + 9720000L) {
                if (!DeviceInfo.isInvalid(context)) {
                    licenseState = 2;
                }
            }
        }

        return instance;
    }

    /**
     * Counted in milliseconds; starting at 0 lets the first call pass the interval check.
     */
    public long lastSearchTime = 0;

    public void performSearch(Context context, SearchProcessBuilder processBuilder) {

        // 检查距上次校验是否超过配置的时间间隔
        if (System.currentTimeMillis() - lastSearchTime < intervalSeconds * 1000L) {
            // For example, with intervalSeconds at 60, a call 30000 ms after the last accepted one
            // returns here and does nothing.
            return;
        }

        // Set before any check, so a call that returns early from a case below still starts a new
        // interval.
        lastSearchTime = System.currentTimeMillis();

        // 检查包名签名是否在列表中
        if (signList.contains(packageName)) {

            // Each case requires certain substrings in modelPath or hashKey, or camera type 1,
            // depending on the case. A failed requirement passes one pair to checkUpdateTips and
            // returns; otherwise a different pair is passed. A listed name that matches no case
            // does nothing.
            switch (packageName) {
                case "cc7c7f90bb90d14056bc39edfc6bc0b9f58893b36e11b88979849550229af3cb":

                    if (!modelPath.contains("9cb256bb0d7b002b3cc02dd79e90eba7381866efdb37a8cedc8b04769f8121d")) {
                        checkUpdateTips(context, 1756088731L, 2387240731L);
                        return;
                    }
                    if (!hashKey.contains("0b2b670db6d009fb1612c12")) {
                        checkUpdateTips(context, 1756088731L, 2387240731L);
                        return;
                    }

                    if (processBuilder.getCameraType() != 1) {
                        checkUpdateTips(context, 1756088731L, 2387240731L);
                        return;
                    }

                    checkUpdateTips(context, 2387240731L, 2399249731L);
                    break;

                case "fc3c9bd260e81aff20fceada1ef27ef0a7ff073aab7d654957b28df68b431c78":

                    if (!modelPath.contains("6ce9a9e8c2bfb3533e9099694a513acdd0009a3d9b6253ef")) {
                        checkUpdateTips(context, 1774334959L, 1776853359L);
                        return;
                    }
                    checkUpdateTips(context, 1777334966L, 1778853648L);

                    break;

                case "4d50378d56a401238378e89ed9b05b6deb4962b55c3d64321eff969bdc9745f4":

                    checkUpdateTips(context, 1777165932L, 1779844281L);
                    break;

                case "d3de1f8bf12ea992819fedac21c226e4":

                    checkUpdateTips(context, 1763791176L, 1770281042L);
                    break;
                case "454d6fc75601a54c8b81a06cf3c3107f":

                    if (!modelPath.contains("d9e07a6f26f2317ad8b1a0e3bd653aeecac8601a4c1f2ca91ba25")) {
                        checkUpdateTips(context, 1793981719L, 1793981722L);
                        return;
                    }

                    checkUpdateTips(context, 1791648919L, 1793981719L);

                    break;
                case "9ee1f478d2c8883f7878f920e50d87a5":

                    checkUpdateTips(context, 1793327429L, 1824563429L);
                    break;
                case "bea8fa7106cff9695ed104a0ef34d7896c32db31a07644a9b8ca69b712a560fc":

                    if (!modelPath.contains("cc99b749e0909bf2d221d9d7f0cf10ac32ae8350b")) {
                        checkUpdateTips(context, 1765088119L, 1775088119L);
                        return;
                    }
                    checkUpdateTips(context, 1765088119L, 1775088119L);
                    break;

                case "f86b497ce1ac4d8788551415737c576bb273b28a1f243f9d50e98d4d45fe00c9":

                    if (!modelPath.contains("eba9d53c5f47796e0507416c0db54b82b5a64281e0e6e3e92a74cbe")) {
                        checkUpdateTips(context, 1760717492L, 1769799731L);
                        return;
                    }
                    if (processBuilder.getCameraType() != 1) {
                        checkUpdateTips(context, 1760017492L, 1769799791L);
                        return;
                    }
                    checkUpdateTips(context, 1761727492L, 1768599731L);
                    break;
                case "4d50378d56a401238378e89ed9b05b6d45927367d6bf97ebe61be5acbf4daa33":

                    checkUpdateTips(context, 1774166932L, 1776844381L);
                    break;
            }

        } else {
            // SDK版本检查
            if (Build.VERSION.SDK_INT > 37) {
                // Shows a short toast on SDK levels above 37, then continues with the counter
                // below.
                Toast.makeText(context, R.string.update_sdk_content, Toast.LENGTH_SHORT).show();
            }

            // 获取公共数据库管理器实例
            DatabaseManger databaseManager = DatabaseManger.INSTANCE;

            // 获取分析记录DAO接口
            AnalysisDao analysisDao = DatabaseProvider.getDatabaseManager(context).faceFeatureDao();

            // 根据键查找数据
            RunTimeTable dataEntry = ((AnalysisDaoImpl) analysisDao).findAnalysisByName(prefsKey);
            // A null entry means no row exists yet for prefsKey, so the counter starts at 1.
            if (dataEntry == null) {
                // 首次记录，计数从1开始
                AnalysisDao analysisDaoImpl = DatabaseProvider.getDatabaseManager(context).faceFeatureDao();
                // The counter is stored as loadAIModel of its decimal text, not as a plain number.
                RunTimeTable dataEntry1 = new RunTimeTable(prefsKey, FaceAIModelInterface.loadAIModel("1"));
                ((AnalysisDaoImpl) analysisDaoImpl).insertAnalysis(dataEntry1);
            } else {
                // 计数加一并写回
                String days = FaceAIModelInterface.releaseAIModel(dataEntry.tag);
                // releaseAIModel reverses the stored tag before parsing. parseInt throws
                // NumberFormatException if the result is not a decimal integer.
                int dwTerm = Integer.parseInt(days) + 1;

                String toString = FaceAIModelInterface.loadAIModel(String.valueOf(dwTerm));


                // The incremented count is written back under the same prefsKey on every accepted
                // call.
                AnalysisDao analysisDaoImpl = DatabaseProvider.getDatabaseManager(context).faceFeatureDao();
                RunTimeTable dataEntry1 = new RunTimeTable(prefsKey, toString);
                ((AnalysisDaoImpl) analysisDaoImpl).insertAnalysis(dataEntry1);

                // The threshold is drawn again on every call, from 2168 to 2184 inclusive, because
                // nextInt(17) returns 0 to 16.
                int day = new SecureRandom().nextInt(17) + 2168;

                // For example, with a threshold of 2170, a count of 3121 passes 3120 and reaches
                // checkUpdateTips, while a count from 2171 to 3120 shows the toast. licenseState 2
                // forces the first branch and 1 forces the second.
                if (dwTerm > day + 950 || licenseState == 2) {

                    // Both arguments are the current time in seconds minus one.
                    checkUpdateTips(context, System.currentTimeMillis() / 1000 - 1, System.currentTimeMillis() / 1000 - 1);
                } else if (dwTerm > day || licenseState == 1) {
                    // 弹出更新提示
                    Toast.makeText(context, R.string.update_sdk_tips_content, Toast.LENGTH_LONG).show();
                    // The same tips text is also logged as an error under the prefsKey tag.
                    Log.e(prefsKey, context.getResources().getString(R.string.update_sdk_tips_content));
                }
            }
        }
    }
}
