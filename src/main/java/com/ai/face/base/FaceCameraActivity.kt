package com.ai.face.base

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import com.ai.face.lib.R

/**
 * 从 Application 上下文提示 SDK 更新时打开的页面：显示更新提示，确认后关闭
 */
class FaceCameraActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertDialog.Builder(this)
            .setTitle(R.string.update_sdk_tips_title)
            .setMessage(R.string.update_sdk_tips_content)
            .setCancelable(false)
            .setPositiveButton(" Go ") { _, _ -> finish() }
            .show()
    }
}
