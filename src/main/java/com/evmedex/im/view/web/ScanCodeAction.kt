/*
 * Opens the scan screen with args as text, or an empty string when args is null, suspends until a
 * result comes back, and reports it to resHandler as JSON.
 */
package com.evmedex.im.view.web

import com.evmedex.im.view.camera.scan.IMScanActivity

class ScanCodeAction(val manager: NewJsBridgePluginManager,val args:Any?,val resHandler:(status:Boolean,value:String?)->Unit) {
    suspend operator fun invoke() {
        val activity = manager.owner.requireActivity();
        //扫描二维码
        val scanResult = IMScanActivity.startForResult(activity, args?.toString() ?: "");
        // The status passed is always true.
        resHandler(true, manager.mapToJsonStr(scanResult));
    }
}
