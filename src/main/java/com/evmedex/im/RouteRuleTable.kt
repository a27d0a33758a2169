package com.evmedex.im

import com.fenlenor.router.Router
import com.fenlenor.router.Rule
import com.evmedex.im.view.MainActivity
import com.evmedex.im.view.WebActivity
import com.evmedex.im.view.splash.SplashFragment
import com.evmedex.im.view.web.WebFragment

/**
 * 1, 跳转路由的格式为 [PATH]?[key1]=[value1]&[key2]=[value2]
 * [PATH]为路径(e.g index)
 * [key]是参数名(e.g id),[value]是参数值(e.g 1024)
 * 2,参数的值为null的进行路由的时候拼接不生效(与原始未拼接参数是一样)
 * 3,Rule参数为`应用路由规则`,用于动态匹配
 */

object RouteRuleTable {
    /**
     * The paths and query keys here must match the PATH constants and the keys written by
     * RouteNav's toRoute.
     */
    fun addRuleTable() {
        Router.addRuleTable(Rule("${RouteNav.FragmentContainer.PATH}?fragment=LS"), MainActivity::class)
        Router.addRuleTable(Rule("${RouteNav.Splash.PATH}"), SplashFragment::class)
        Router.addRuleTable(Rule("${RouteNav.Web.PATH}?url=LS&title=-LS&safeArea=-Z"), WebFragment::class)
        Router.addRuleTable(Rule("${RouteNav.WebContainer.PATH}?url=LS&title=-LS&safeArea=-Z&exit=-Z"), WebActivity::class)
    }
}
