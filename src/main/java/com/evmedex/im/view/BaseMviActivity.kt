/*
 * Base activity that builds a vertical screen from an optional white title bar plus subclass
 * content, and turns view effects from its view model into toasts, a loading dialog, or finishing
 * with a result. createView asks onCreateSelf whether to add the title bar, then always appends
 * createContent. renderViewEffect handles four common effects itself and passes every other effect
 * to renderViewEffectSelf. Showing and dismissing the loading dialog share the mLoadingDialogShow
 * flag and run as coroutines on lifecycleScope, so a repeated show or dismiss does nothing.
 */
package com.evmedex.im.view

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import com.fenlenor.android.mvi.CommonViewEffect
import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.MviActivity
import com.fenlenor.android.mvi.MviViewModel
import com.fenlenor.android.mvi.event.Event
import com.fenlenor.android.mvi.event.EventDispatcher
import com.fenlenor.android.mvi.event.EventProcessor
import com.fenlenor.android.widget.labelView
import com.fenlenor.extensions.pt2px
import com.fenlenor.extensions.pt2sp
import com.fenlenor.util.Utils
import com.evmedex.im.Constants
import com.evmedex.im.R
import com.evmedex.im.view.dialog.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

abstract class BaseMviActivity<STATE, E : Event, EFFECT : Effect, VM : MviViewModel<STATE, EFFECT>> : MviActivity<STATE, EFFECT, VM>(), EventDispatcher<E> {
    /**
     * True while loadingDialog is up; it is read and flipped only inside lifecycleScope
     * coroutines, so two shows in a row open the dialog once.
     */
    private var mLoadingDialogShow = false
    /**
     * Built on first use, so screens that never show loading never create the dialog.
     */
    private val loadingDialog by lazy { LoadingDialog.create(this) }
    /**
     * Defaults to lifecycleScope, so work launched in it is cancelled when the activity is
     * destroyed.
     */
    override var eventProcessorScope: CoroutineScope = lifecycleScope

    protected override fun createView(savedInstanceState: Bundle?): View {
        return verticalLayout {
            layoutParams = FrameLayout.LayoutParams(
                matchParent,
                matchParent
            )
            backgroundColor = getBackgroundColor()
            // When onCreateSelf returns false, the title bar and both white strips around it are
            // skipped and only the content is added.
            if (onCreateSelf(savedInstanceState)) {
                view {
                    backgroundColor = Color.WHITE
                }.lparams(matchParent, 20.pt2sp())

                // Title bar: back button, optional centered title and subclass actions
                relativeLayout {
                    verticalPadding = 10.pt2px()
                    horizontalPadding = 15.pt2px()
                    backgroundColor = Color.WHITE
                    imageView(R.mipmap.goback) {
                        setOnClickListener {
                            // Goes through the back dispatcher so any registered back callbacks
                            // still run instead of the activity finishing directly.
                            onBackPressedDispatcher.onBackPressed()
                        }
                    }.lparams(20.pt2px(), 20.pt2px()) {
                        centerVertically()
                        alignParentLeft()
                    }
                    val t = getTitle()
                    // A null or empty title adds no label, leaving only the back button and any
                    // actions.
                    if (!t.isNullOrEmpty()) {
                        labelView {
                            text = t.toString()
                            textSize = Constants.TextSize.large
                            textColor = Color.BLACK
                        }.lparams(wrapContent, wrapContent) {
                            centerInParent()
                        }
                    }
                    // Runs as an extension on this relative layout, so views a subclass creates
                    // here land in the title bar; the returned view is ignored.
                    createAction()
                }.lparams(matchParent, wrapContent)

                view {
                    backgroundColor = Color.WHITE
                }.lparams(matchParent, 20.pt2sp())
            }
            // Content is added last, below the title bar when one was built.
            createContent(savedInstanceState)
        }
    }

    open fun _RelativeLayout.createAction(): View? {
        return null
    }

    override fun renderViewEffect(effect: EFFECT) {
        when (effect) {
            is CommonViewEffect.ToastEffect -> {
                showMsg(effect.msg)
            }
            is CommonViewEffect.ShowLoadingDialogEffect -> {
                showLoadingDialog()
            }
            is CommonViewEffect.DismissLoadingDialogEffect -> {
                dismissLoadingDialog()
            }
            is CommonViewEffect.FinishEffect -> {
                // A non-null bundle gives RESULT_OK with the bundle as extras; a null bundle gives
                // RESULT_CANCELED with no data.
                effect.bundle?.let {
                    val intent = Intent()
                    intent.putExtras(it)
                    setResult(Activity.RESULT_OK, intent)
                } ?: setResult(Activity.RESULT_CANCELED)
                finish()
            }
            else -> {
                // Subclasses must handle every effect that is not one of the four common ones
                // above.
                renderViewEffectSelf(effect)
            }
        }
    }

    open fun showLoadingDialog() {
        // Launching on lifecycleScope runs the check and show on the main thread, whatever thread
        // emitted the effect.
        lifecycleScope.launch {
            if (!mLoadingDialogShow) {
                mLoadingDialogShow = true
                loadingDialog.show()
            }
        }
    }

    open fun dismissLoadingDialog() {
        lifecycleScope.launch {
            if (mLoadingDialogShow) {
                mLoadingDialogShow = false
                loadingDialog.dismiss()
            }
        }
    }

    open fun showMsg(msg: CharSequence) {
        lifecycleScope.launch {
            Utils.showMsg(msg.toString())
        }
    }

    override fun finish() {
        super.finish()
        // Dismisses any dialog still open, so finishing without a prior dismiss effect does not
        // leave it showing; dismissLoadingDialog launches its own coroutine again.
        lifecycleScope.launch(Dispatchers.Main) {
            dismissLoadingDialog()
        }
    }

    /**
     * Applied to the whole root layout; subclasses override it to change the screen background.
     */
    open fun getBackgroundColor(): Int {
        return Color.WHITE
    }

    open fun onCreateSelf(savedInstanceState: Bundle?): Boolean {
        return true
    }

    abstract fun renderViewEffectSelf(effect: EFFECT)
    abstract fun _LinearLayout.createContent(savedInstanceState: Bundle?): View

    override fun setEventProcessor(eventProcessorScope: CoroutineScope, eventProcessor: EventProcessor<E>) {
    }
}
