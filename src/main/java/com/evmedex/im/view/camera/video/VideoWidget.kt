/*
 * Builds and drives a video-recording screen with three parts: a CameraX preview with close, timer
 * and lens-switch controls; a prompt text shown in pages of up to showTipNum characters; and
 * bottom bars that swap between a start button and refresh/next/save controls. createContent must
 * run first, because it assigns the lateinit views and stores the camera type and prompt text that
 * the click handlers later read. Starting a recording posts a StartVideo event through postEvent.
 * renderViewEffectSelf turns incoming effects into startVideo or focus-and-metering calls. Paging
 * state lives in tipTxt and currentTextIndex, shared by the record, next and refresh paths, while
 * stopVideo is reached from save, lens switching and setTime.
 */
package com.evmedex.im.view.camera.video

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedDispatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.UseCaseGroup
import androidx.core.view.setPadding
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope

import com.fenlenor.android.helper.withTopActivitySync
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.toFlow
import com.fenlenor.coroutines.safeOffer
import com.fenlenor.extensions.dp2px
import com.fenlenor.log.Logger
import com.evmedex.im.Constants
import com.evmedex.im.R
import com.evmedex.im.view.BaseMviActivity
import com.evmedex.im.view.camera.BaseCameraWidget
import com.evmedex.im.view.camera.CameraContract
import com.evmedex.im.view.dialog.AlertDialog
import com.evmedex.im.widget.cameraPreview
import com.evmedex.im.widget.tipView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class VideoWidget(lifecycleScope: LifecycleCoroutineScope) :
    BaseCameraWidget<CameraContract.ViewEvent>(lifecycleScope) {

    /**
     * Read by addUseCase to choose video capture over image capture; it is set to true before
     * initCamera and again before each recording start.
     */
    private var isVideo = true
    /**
     * Page size, in characters, for slicing tipTxt into the prompt; with 100 and a 250-character
     * text the pages are 0–100, 100–200 and 200–250.
     */
    private var showTipNum: Int = 100
    /**
     * Full prompt text from createContent, empty when none was passed; only substrings of it are
     * ever put on screen.
     */
    private var tipTxt: String = ""
    private lateinit var tipViewLayout: RelativeLayout
    /**
     * Assigned inside nextButton while it builds, so it is usable only after createContent has
     * built the manage bar.
     */
    private lateinit var nextLayout: LinearLayout
    /**
     * Exclusive end index of the prompt page on screen; the next-page handler starts the following
     * page from it, and every update clamps it with minOf so it never exceeds tipTxt.length.
     */
    private var currentTextIndex: Int = 0
    private lateinit var switchView: ImageView
    /**
     * Public and lateinit: setTime writes to it, so calling setTime before createContent throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timeControlView: TextView
    private lateinit var recordLayout: RelativeLayout
    /**
     * Holds the refresh/next/save bar, which takes the place of recordLayout once a recording
     * starts.
     */
    private lateinit var manageLayout: RelativeLayout
    private lateinit var promptLayout: RelativeLayout
    /**
     * Assigned inside saveButton during construction, like nextLayout.
     */
    private lateinit var saveLayout: LinearLayout
    private lateinit var promptText: TextView
    /**
     * Holds "BACK" or "FRONT" after a switch; the switch handler maps "BACK" to "FRONT" and any
     * other value, null included, to "BACK".
     */
    var currentCameraType: String? = null


    /**
     * Handles the effects specific to this widget; the when has no else branch, so any other
     * effect is ignored here.
     */
    fun renderViewEffectSelf(effect: Effect) {
        when (effect) {
            is CameraContract.ViewEffect.StartFocusAndMetering -> {
                // Safe calls skip focusing when no camera is bound yet.
                camera?.cameraControl?.apply {
                    startFocusAndMetering(effect.action)
                }
            }
            //拍摄视频
            is CameraContract.ViewEffect.StartVideo -> {
                // Starts recording into the output carried by the effect.
                startVideo(effect.output)
            }
        }
    }


    /**
     * Builds the whole screen into the given layout and returns that same layout; the click
     * handlers, setTime and refresh all read views assigned here, so this must run before them.
     */
    fun createContent(
        layout: _LinearLayout,
        onBackPressedDispatcher: OnBackPressedDispatcher,
        activity: AppCompatActivity,
        cameraType: String?,
        tipText: String?
    ): _LinearLayout {
        // Stored first so the lens switch toggles from the type the preview opened with.
        currentCameraType = cameraType
        // A null tip becomes empty, which makes every substring below empty and sends the first
        // next-page click straight to the save state.
        tipTxt = tipText ?: ""

        layout.apply {
            relativeLayout {
                cameraPreview {
                    //注册预览到当前页面
                    cameraPreview = this
                    // Set before initCamera so that addUseCase chooses video capture whenever it
                    // runs after this point.
                    isVideo = true
                    initCamera(activity, cameraType)

                    installTouchGestures()
                }.lparams {
                    height = matchParent
                    width = matchParent
                }

                imageView().apply {
                    setImageResource(R.mipmap.ic_close)
                    setOnClickListener {
                        // Routes closing through the dispatcher so registered back callbacks get
                        // the chance to handle it.
                        onBackPressedDispatcher.onBackPressed()
                    }
                    setPadding(10.dp2px())
                    layoutParams =
                        RelativeLayout.LayoutParams(45.dp2px(), 45.dp2px())
                }


                // Shows the elapsed time written by setTime; refresh resets it to 00:00.
                timeControlView = textView().apply {
                    textSize = Constants.TextSize.large
                    setTextColor(Constants.Color.WHITE)
                    setPadding(10.dp2px())
                    layoutParams =
                        RelativeLayout.LayoutParams(wrapContent, 45.dp2px()).apply {
                            addRule(RelativeLayout.CENTER_HORIZONTAL)
                        }
                }

                switchView = imageView().apply {
                    setImageResource(R.drawable.ic_switch_camera)
                    // Clicks are ignored while isVideoRecording is true, so the lens cannot change
                    // mid-recording.
                    setOnClickListener {
                        // 判断当前状态
                        if (!isVideoRecording) {
                            // 切换摄像头逻辑，根据当前的摄像头类型进行切换
                            currentCameraType = if (currentCameraType == "BACK") {

                                "FRONT"
                            } else {

                                "BACK"
                            }
                            // 刷新或应用新的相机类型
                            stopVideo()
                            // stopVideo runs before initCamera so the current session is stopped
                            // before the preview is set up with the other lens.
                            initCamera(activity, currentCameraType)
                        }
                    }
                    setPadding(10.dp2px())
                    layoutParams =
                        RelativeLayout.LayoutParams(45.dp2px(), 45.dp2px()).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }

                }


                promptLayout = relativeLayout {
                    // With a non-empty tip the prompt stays hidden until recording starts; with an
                    // empty tip the empty container is visible.
                    visibility = if (tipTxt.isNotEmpty()) View.GONE else  View.VISIBLE
                    promptText = textView {
                        textSize = 14f
                        setTextColor(Constants.Color.WHITE)
                        setPadding(10.dp2px())
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE
                            setColor(0x80808080.toInt()) // 灰色背景
                            cornerRadius = 8.dp2px().toFloat() // 添加圆角
                        }
                        // Shows the first page: with showTipNum 100 and a 40-character tip, the
                        // index becomes 40 and the whole text fits on one page.
                        currentTextIndex = minOf(
                            showTipNum,
                            tipTxt.length
                        )

                        text = tipTxt.substring(0, currentTextIndex)

                    }.lparams {
                        centerHorizontally()
                        leftMargin = 10.dp2px()
                        rightMargin = 10.dp2px()
                        width = wrapContent
                        height = wrapContent
                    }

                }.lparams {
                    width = matchParent
                    height = wrapContent
                    alignParentBottom()
                    bottomMargin = 10.dp2px()
                }

                //提示标签
                tipViewLayout = relativeLayout {
                    val tipViews = tipView {
                        setTipText("请点击开始录制，并清晰朗读屏幕上的合同内容。")
                    }
                    tipViews.lparams {
                        centerHorizontally()
                        bottomMargin = 10.dp2px()
                        width = wrapContent
                        height = wrapContent
                    }

                }.lparams {
                    width = matchParent
                    height = wrapContent
                    alignParentBottom()
                    bottomMargin = 5.dp2px()
                    leftMargin = 10.dp2px()
                    rightMargin = 10.dp2px()

                }

            }.lparams {
                // Zero height with weight 1 lets the preview area take all the height left over by
                // the 100dp bar below.
                height = 0
                width = matchParent
                weight = 1f
            }

            recordLayout = relativeLayout {
                recordButton(object : RecordButtonListener {
                    override fun onRecordAction() {
                        // 判断当前状态
                        if (!isVideoRecording) {
                            isVideo = true
                            switchView.visibility = View.GONE
                            // Posts StartVideo to the event processor; awaitClose keeps the
                            // producer open until the collecting side cancels or closes it.
                            postEvent<CameraContract.ViewEvent.StartVideo> {
                                safeOffer(CameraContract.ViewEvent.StartVideo)
                                awaitClose()
                            }

                            // Swaps the start bar for the manage bar and shows page one of the
                            // prompt with Next visible and Save hidden; any exception thrown here
                            // is swallowed, and the StartVideo event above has already been
                            // posted.
                            try {
                                manageLayout.visibility = View.VISIBLE
                                promptLayout.visibility = View.VISIBLE
                                recordLayout.visibility = View.GONE
                                tipViewLayout.visibility = View.GONE
                                // Recomputed rather than kept, so a restart after refresh begins
                                // again at the first page.
                                currentTextIndex =
                                    minOf(
                                        showTipNum,
                                        tipTxt.length
                                    )
                                promptText.text = tipTxt.substring(0, currentTextIndex)
                                saveLayout.visibility = View.GONE
                                nextLayout.visibility = View.VISIBLE
                            } catch (e: Throwable) {

                            }
                        }
                    }

                    // The record button only ever calls onRecordAction, so this callback and
                    // onFinish stay empty.
                    override fun onCancel() {

                    }

                    override fun onFinish() {
                    }

                }).lparams {
                    height = 48.dp2px()
                    width = 240.dp2px()
                    centerHorizontally()
                    centerVertically()

                }
            }.lparams {
                height = 100.dp2px()
                width = matchParent
            }

            // Starts GONE so that only the start bar shows until a recording begins.
            manageLayout = relativeLayout {
                visibility = View.GONE
                linearLayout {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER

                    refreshButton(object : RecordButtonListener {
                        override fun onRecordAction() {


                        }

                        override fun onCancel() {
                            // While recording, the reset goes through a confirmation dialog that
                            // also calls refreshVideo; otherwise only the views are reset.
                            if (isVideoRecording) {
                                showCancelDialog()
                            } else {
                                refresh()
                            }
                        }

                        override fun onFinish() {
                        }

                    }).lparams {
                        width = 0;
                        height = 48.dp2px()
                        weight = 1f
                        rightMargin = 10.dp2px()

                    }


                    // Advances one page: with 250 characters, clicks show 100–200, then 200–250,
                    // and one more click finds index equal to the length, so it hides the prompt
                    // and swaps Next for Save.
                    nextButton {
                        val index = currentTextIndex
                        // 确保下一页的索引不会超出文本的长度
                        currentTextIndex = minOf(
                            index + showTipNum,
                            tipTxt.length
                        )
                        // 检查是否有更多内容可以显示
                        if (index < tipTxt.length) {
                            val nextText = tipTxt.substring(index, currentTextIndex)
                            promptText.text = nextText

                            // 如果已经是最后一页，隐藏"下一页"按钮
                        } else {
                            nextLayout.visibility = View.GONE
                            saveLayout.visibility = View.VISIBLE
                            promptLayout.visibility = View.GONE
                        }
                    }.lparams {
                        width = 0
                        height = 48.dp2px()
                        weight = 1f
                        leftMargin = 10.dp2px()
                    }

                    saveButton(object : RecordButtonListener {
                        override fun onRecordAction() {
                        }

                        override fun onCancel() {
                        }

                        override fun onFinish() {
                            //保存
                            stopVideo()
                        }

                    }).lparams {
                        width = 0;
                        height = 48.dp2px()
                        weight = 1f
                        leftMargin = 10.dp2px()
                    }

                    // Works only because saveButton has just assigned saveLayout; Save stays
                    // hidden until the last page has been passed.
                    saveLayout.visibility =
                        View.GONE

                }.lparams {
                    centerHorizontally()
                    centerVertically()
                    width = matchParent
                    horizontalMargin = 10.dp2px()
                }

            }.lparams {
                width = matchParent
                height = 100.dp2px()
            }


        }

        return layout
    }


    // 函数用于更新TextView
    fun setTime(time: String?) {
        Logger.d("setTime: " + time)
        // A null time shows 00:00.
        timeControlView.text = time ?: "00:00"
        // Only the exact string 30:00 stops the recording, so the limit applies only when the
        // caller passes times as mm:ss and passes 30:00 itself.
        if (time == "30:00") {
            stopVideo()
        }
    }

    /**
     * 录制按钮定义
     */
    interface RecordButtonListener {
        /**
         * Each button builder below invokes just one of these: recordButton calls onRecordAction,
         * refreshButton calls onCancel and saveButton calls onFinish.
         */
        fun onRecordAction()  // 开始录制回调
        fun onCancel()  // 取消录制回调
        fun onFinish() // 录制完成回调
    }

    /**
     * Builds the blue start pill; the whole row is clickable and forwards to onRecordAction.
     */
    private fun _RelativeLayout.recordButton(listener: RecordButtonListener): LinearLayout {
        return linearLayout {
            // 设置水平方向线性布局
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER

            // 圆角背景
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#29BAFF")) // 蓝色背景
                cornerRadius = 20.dp2px().toFloat()
            }

            // 设置点击事件
            setOnClickListener {
                listener.onRecordAction()
            }

            imageView {
                setImageResource(R.drawable.ic_camera)
            }.lparams {
                width = 24.dp2px()
                height = 24.dp2px()
                rightMargin = 8.dp2px()
            }


            textView {
                text = "开始录制"
                textSize = 16f
                setTextColor(Constants.Color.WHITE)
            }.lparams {
                rightMargin = 10.dp2px()
                width = wrapContent
                height = wrapContent
            }


        }
    }


    /**
     * Builds the white reset pill; the whole row is clickable and calls onCancel.
     */
    private fun _LinearLayout.refreshButton(listener: RecordButtonListener): LinearLayout {
        return linearLayout {
            // 设置水平方向线性布局
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER

            // 圆角背景
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE) // 白色背景
                cornerRadius = 20.dp2px().toFloat()
            }
            // 设置点击事件
            setOnClickListener {
                listener.onCancel()

            }

            imageView {
                setImageResource(R.drawable.ic_refresh)
            }.lparams {
                width = 24.dp2px()
                height = 24.dp2px()
                rightMargin = 8.dp2px()
            }


            textView {
                text = "重新录制"
                textSize = 16f
                setTextColor(Constants.Color.BLACK)
            }.lparams {
                rightMargin = 10.dp2px()
                width = wrapContent
                height = wrapContent
            }

        }
    }

    /**
     * Returns the views to the pre-recording state: prompt and start bar visible, manage bar, tip
     * label, Next and Save hidden, and the timer at 00:00; currentTextIndex is left as is, since
     * the next start recomputes it and switchView stays hidden.
     */
    private fun refresh() {

        // Runs in lifecycleScope, so nothing here runs once that scope has been cancelled.
        lifecycleScope.launch {
            promptLayout.visibility = View.VISIBLE
            recordLayout.visibility = View.VISIBLE
            manageLayout.visibility = View.GONE
            tipViewLayout.visibility = View.GONE
            saveLayout.visibility = View.GONE
            nextLayout.visibility = View.GONE
            withContext(Dispatchers.Main) {
                timeControlView.text = "00:00"
            }
        }


    }

    /**
     * Builds the Next pill and records it as nextLayout while building, so the paging and reset
     * paths can toggle it later.
     */
    private fun _LinearLayout.nextButton(onClick: () -> Unit): LinearLayout {
        return linearLayout {
            nextLayout = this
            // 设置水平方向线性布局
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER

            // 圆角背景
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#29BAFF")) // 蓝色背景
                cornerRadius = 20.dp2px().toFloat()
            }

            // 设置点击事件
            setOnClickListener {
                onClick()

            }

            imageView {
                setImageResource(R.drawable.ic_right)
            }.lparams {
                width = 24.dp2px()
                height = 24.dp2px()
                rightMargin = 8.dp2px()
            }

            textView {
                text = "下一页"
                textSize = 16f
                setTextColor(Constants.Color.WHITE)
            }.lparams {
                width = wrapContent
                height = wrapContent
                rightMargin = 10.dp2px()
            }
        }
    }

    /**
     * Builds the Save pill, assigning saveLayout during construction; its click calls onFinish.
     */
    private fun _LinearLayout.saveButton(listener: RecordButtonListener): LinearLayout {
        return linearLayout {
            saveLayout = this
            // 设置水平方向线性布局
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER

            // 圆角背景
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#29BAFF")) // 蓝色背景
                cornerRadius = 20.dp2px().toFloat()
            }

            // 设置点击事件
            setOnClickListener {
                listener.onFinish()

            }

            imageView {
                setImageResource(R.drawable.ic_upload)
            }.lparams {
                width = 24.dp2px()
                height = 24.dp2px()
                rightMargin = 8.dp2px()
            }

            textView {
                text = "保 存"
                textSize = 16f
                setTextColor(Constants.Color.WHITE)
            }.lparams {
                width = wrapContent
                height = wrapContent
                rightMargin = 10.dp2px()
            }
        }
    }

    /**
     * Adds exactly one capture use case to the group, chosen by isVideo.
     */
    override fun addUseCase(builder: UseCaseGroup.Builder) {
        if (isVideo) {
            builder.addUseCase(getVideoCapture())
        } else {
            builder.addUseCase(getImageCapture())
        }
    }

    /**
     * Turns the producer block into a flow and hands that flow to the processor; the caller's type
     * argument fixes the event type.
     */
    private fun <E : CameraContract.ViewEvent> postEvent(block: suspend ProducerScope<E>.() -> Unit) {
        toFlow(block).dispatchEventToProcessor()
    }

    /**
     * Dismisses the loading dialog on the top activity; nothing happens if that activity is not a
     * BaseMviActivity.
     */
    override fun hideLoading() {
        withTopActivitySync {
            (it as? BaseMviActivity<*, *, *, *>)?.dismissLoadingDialog()
        }
    }

    /**
     * Shows the loading dialog on the top activity, under the same cast rule as hideLoading.
     */
    override fun showLoading() {
        withTopActivitySync {
            (it as? BaseMviActivity<*, *, *, *>)?.showLoadingDialog()
        }
    }


    /**
     * Asks for confirmation before resetting an in-progress recording;
     * LifecycleManager.baseActivity must be a FragmentActivity or the cast throws
     * ClassCastException.
     */
    private fun showCancelDialog() {
        val activity = LifecycleManager.baseActivity as FragmentActivity
        // The dialog is built and shown on the UI thread, whichever thread calls this method.
        activity.runOnUiThread(Runnable {
            AlertDialog.Builder()
                .title("重新录制")
                .message("确定要重新录制吗？")
                .cancelButton("取消")
                .okButton("确定") {
                    // Confirming resets the views first and then calls refreshVideo; choosing
                    // cancel leaves the recording running.
                    refresh()
                    refreshVideo()
                }
                .build(activity)
                .show()
        })


    }
}
