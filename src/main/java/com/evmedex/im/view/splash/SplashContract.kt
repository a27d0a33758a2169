/*
 * Splash screen MVI contract: an upgrade effect carrying AppUpgrade data, and a state with default
 * task count 2, countdown 0 and route "web".
 */
package com.evmedex.im.view.splash

import com.fenlenor.android.mvi.Effect
import com.evmedex.im.model.network.AppUpgrade

interface SplashContract {
    sealed interface ViewEffect : Effect {
        data class AppUpgradeEffect(val appUpgrade: AppUpgrade) : ViewEffect
    }
    data class SplashState(
        val taskCount: Int=2,           //任务数量
        val countdownNum: Int = 0,      //倒计时秒数
        var navigateRoute: String = "web",        //入口路由
    )
}
