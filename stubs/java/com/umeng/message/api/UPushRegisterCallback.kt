// Stand-in for UMeng push's registration callback (com.umeng.message.api; not served in the version the app calls).
package com.umeng.message.api

interface UPushRegisterCallback {
    fun onSuccess(deviceToken: String)

    fun onFailure(errorCode: String, errorDesc: String)
}
