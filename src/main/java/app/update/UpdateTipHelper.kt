/*
 * Compares the current time in seconds with two limits. Past endTime, the first call shows a
 * non-cancelable dialog from an Activity, or starts FaceCameraActivity from an Application, and
 * darkens brightness; past only startTime, brightness is restored and a toast is shown.
 * updateTipShown keeps the dialog from repeating until its button is pressed.
 */
package app.update

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.ai.face.base.FaceCameraActivity
import com.ai.face.base.utils.MyBrightnessUtil
import com.ai.face.lib.R

/**
 *  版本更新的状态 处理
 */
open class UpdateTipHelper {


    /**
     * 更新弹框是否已显示（点击前往更新后重置）
     */
    var updateTipShown = false

    fun checkUpdateTips(context: Context, startTime: Long, endTime: Long) {
        // startTime and endTime are compared with seconds since the epoch, so they must be given
        // in seconds, not milliseconds. Once updateTipShown is true, calls past endTime take the
        // else branch, which restores brightness and shows the toast whenever startTime has
        // passed.
        if (System.currentTimeMillis() / 1000 > endTime && !updateTipShown) {
            updateTipShown = true
            // 尝试将传入的 context 转换为 Activity
            if (context is Activity) {
                // 如果是 Activity，安全地显示 AlertDialog
                AlertDialog.Builder(context)
                    .setTitle(R.string.update_sdk_tips_title)
                    .setMessage(R.string.update_sdk_tips_content)
                    .setCancelable(false)
                    .setPositiveButton(" Go ") { dialog, which ->
                        openUpdateLink(context, dialog, which)
                    }
                    .show()
            } else if (context is Application) {
                // 如果是 Application，则启动 FaceCameraActivity
                updateTipShown = true
                val intent = Intent(context, FaceCameraActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            // Runs for any context type, including ones that are neither Activity nor Application,
            // where no dialog or screen is shown.
            MyBrightnessUtil.setDarkBrightness(context, true)
        } else {
            if (System.currentTimeMillis() / 1000 > startTime) {
                MyBrightnessUtil.setDarkBrightness(context, false)
                //  显示 Toast 提示
                Toast.makeText(context, R.string.update_sdk_tips_content, Toast.LENGTH_SHORT)
                    .show()

                //  获取指定ID对应的字符串内容
                context.resources.getString(R.string.update_sdk_tips_content)
            }
        }
    }

    /**
     * @param context 应用程序运行上下文
     * @param dialog 弹框对象
     * @param which 点击对象
     *
     * 打开更新地址
     */
    private fun openUpdateLink(context: Context, dialog: DialogInterface?, which: Int) {
        //  关闭弹框提示
        updateTipShown = false

        // 打开网页更新
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        val content_url = Uri.parse("https://sdk-update.example/notice")
        intent.data = content_url
        context.startActivity(intent)
    }
}
