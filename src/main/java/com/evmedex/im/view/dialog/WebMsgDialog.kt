/*
 * Shows a dialog that displays a web page above a single confirm button. The nested Builder
 * collects the page URL, the button text and its click callback, and build passes them to the
 * private constructor. The dialog's size is fixed as fractions of the screen in the BaseDialog
 * settings. The overriding createContentView builds a white rounded panel and fills it through the
 * private extension, which stacks the web view over the button row. Any link followed inside the
 * page opens in a separate web container activity and closes this dialog.
 */
package com.evmedex.im.view.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.fenlenor.android.widget.labelView
import com.fenlenor.extensions.pt2px
import com.fenlenor.image.gradient
import com.fenlenor.image.radius
import com.fenlenor.image.rectangleDrawable
import com.evmedex.im.Constants
import com.evmedex.im.RouteNav
import com.evmedex.im.helper.EVENT_TAG
import com.evmedex.im.helper.EventBusHelper
import com.evmedex.im.helper.EventMessage
import com.evmedex.im.model.SP
import org.jetbrains.anko._FrameLayout
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.webView
import org.jetbrains.anko.wrapContent

/**
 * 说明 网页形式的对话框
 **/
class WebMsgDialog private constructor(
    private val context: Context,// 上下文引用
    private val msgUrl: String,// url
    private val okText: String,// 确认按钮文本
    private val onOK: () -> Unit// 确认按钮点击事件
    ) : BaseDialog(context, BaseDialog.Builder().apply {
        /**
         * The width is 90% and the height is 68% for every instance, because the Builder offers no
         * way to change them.
         */
        widthPercentage(0.9f)
        heightPercentage(0.68f)
    }) {

    companion object {
        /**
         * If okButton is never called, the button shows empty text and its callback does nothing.
         */
        fun newBuilder(msgUrl: String): Builder = Builder().message(msgUrl)
    }

    class Builder {
        private var msg: String = ""
        private var okText: String = ""
        private var onOK: () -> Unit = {}

        fun message(msg: String): Builder {
            this.msg = msg
            return this
        }

        fun okButton(name: String, onClick: () -> Unit = {}): Builder {
            this.okText = name
            this.onOK = onClick
            return this
        }

        /**
         * build reads the builder's current values, so calling it again creates another dialog
         * with the same settings.
         */
        fun build(context: Context): WebMsgDialog = WebMsgDialog(context, this.msg, this.okText, this.onOK)
    }

    /**
     * 获取背景图片
     */
    private fun getBackgroundDrawable(): GradientDrawable = rectangleDrawable {
        color = Constants.Color.WHITE
        radius {
            radius = 8f.pt2px()
        }
    }

    //创建内容视图
    private fun _LinearLayout.createContentView() {
        verticalLayout {
            horizontalPadding = 5.pt2px()
            verticalPadding = 5.pt2px()
            gravity = Gravity.CENTER_HORIZONTAL

            // The web view gets zero height and a weight of 1, so it fills whatever space the
            // button row leaves.
            webView {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    // Returning true for every URL stops the WebView from navigating itself, so
                    // only the page from loadUrl is ever shown here. A null url is consumed
                    // without opening anything.
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        if (url != null) {
                            // Before the link opens, an event is posted that carries the value
                            // stored in SP under the key msgId.
                            EventBusHelper.post(EventMessage(EVENT_TAG.MSGID,SP.getValue("msgId","")))
                            RouteNav.WebContainer.with(url).startActivity(this@webView.context)
                            dismiss()
                        }
                        return true
                    }
                }


                // The page loads after the client is attached, so links followed from it pass
                // through the override above.
                loadUrl(msgUrl)
            }.lparams(matchParent, 0) { weight = 1f }

            linearLayout {
                gravity = Gravity.CENTER_HORIZONTAL
                createButton(okText, Constants.Color.WHITE, Constants.Color.BLUE_34a0ee, onOK)
            }.lparams(matchParent, wrapContent) { topMargin = 10.pt2px() }
        }.lparams(matchParent, matchParent)
    }

    // 创建底部按钮
    private fun _LinearLayout.createButton(name: String, textColor: Int, bgColor: Int, onClick: () -> Unit) {
        labelView {
            gravity = Gravity.CENTER
            this.textColor = textColor
            textSize = Constants.TextSize.normal
            typeface = Typeface.DEFAULT_BOLD
            text = name
            // The button's background always comes from this fixed gradient.
            background = rectangleDrawable {
                gradient {
                    startColor = Color.parseColor("#29BAFF")
                    centerColor = Color.parseColor("#0094FF")
                    endColor = Color.parseColor("#29BAFF")
                    orientation = GradientDrawable.Orientation.RIGHT_LEFT
                }
                radius {
                    radius = 15f.pt2px()
                }
            }
            // The dialog is dismissed before the callback runs, so onClick always executes after
            // the dialog has closed.
            setOnClickListener {
                dismiss()
                onClick()
            }
        }.lparams(width = 120.pt2px(), height = 30.pt2px())
    }

    override fun _FrameLayout.createContentView(builder: BaseDialog.Builder): LinearLayout = verticalLayout {
        // The outer panel has an 8pt corner radius.
        background = getBackgroundDrawable()
        createContentView()
    }
}
