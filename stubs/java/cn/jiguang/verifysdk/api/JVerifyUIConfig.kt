// Stand-in for JVerification's JVerifyUIConfig (see JVerificationInterface.kt). The stand-in shows no auth
// page, so the builder takes the page's settings and keeps none of them.
package cn.jiguang.verifysdk.api

import android.content.Context
import android.view.View
import android.widget.Toast

class JVerifyUIConfig private constructor() {

    fun interface JVerifyUIClickCallback {
        fun onClicked(context: Context, view: View)
    }

    class Builder {
        fun setStatusBarColorWithNav(withNav: Boolean) = this
        fun setStatusBarTransparent(transparent: Boolean) = this
        fun setNavTransparent(transparent: Boolean) = this
        fun setNavHidden(hidden: Boolean) = this
        fun setLogoWidth(width: Int) = this
        fun setLogoHeight(height: Int) = this
        fun setLogoHidden(hidden: Boolean) = this
        fun setLogoImgPath(path: String) = this
        fun setLogoOffsetY(offset: Int) = this
        fun setNumberSize(size: Int) = this
        fun setNumberTextBold(bold: Boolean) = this
        fun setNumberColor(color: Int) = this
        fun setNumFieldOffsetY(offset: Int) = this
        fun setSloganTextColor(color: Int) = this
        fun setSloganTextSize(size: Int) = this
        fun setSloganOffsetY(offset: Int) = this
        fun setSloganBottomOffsetY(offset: Int) = this
        fun setLogBtnText(text: String) = this
        fun setLogBtnOffsetY(offset: Int) = this
        fun setLogBtnHeight(height: Int) = this
        fun setLogBtnImgPath(path: String) = this
        fun setLogBtnTextSize(size: Int) = this
        fun setLogBtnTextBold(bold: Boolean) = this
        fun setPrivacyState(checked: Boolean) = this
        fun setPrivacyTextSize(size: Int) = this
        fun setPrivacyCheckboxSize(size: Int) = this
        fun enableHintToast(enable: Boolean, toast: Toast?) = this
        fun setPrivacyWithBookTitleMark(mark: Boolean) = this
        fun setAppPrivacyColor(baseColor: Int, linkColor: Int) = this
        fun setPrivacyText(before: String, after: String) = this
        fun setPrivacyNameAndUrlBeanList(list: List<PrivacyBean>) = this
        fun setCheckedImgPath(path: String) = this
        fun setUncheckedImgPath(path: String) = this
        fun setPrivacyMarginL(margin: Int) = this
        fun setPrivacyMarginR(margin: Int) = this
        fun setPrivacyMarginB(margin: Int) = this
        fun addCustomView(view: View, finishFlag: Boolean, callback: JVerifyUIClickCallback?) = this
        fun setPrivacyNavColor(color: Int) = this
        fun setPrivacyNavTitleTextSize(size: Int) = this
        fun setPrivacyNavTitleTextBold(bold: Boolean) = this
        fun setPrivacyStatusBarColorWithNav(withNav: Boolean) = this
        fun setPrivacyStatusBarTransparent(transparent: Boolean) = this
        fun setPrivacyNavTitleTextColor(color: Int) = this
        fun setPrivacyNavReturnBtn(view: View) = this
        fun build() = JVerifyUIConfig()
    }
}
