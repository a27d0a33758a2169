/*
 * Camera screen that records a photo or video through CameraWidget, opens the result in
 * PreviewActivity and returns the file to its caller. The widget's events go to the view model,
 * and each new state carries a capture path and a time. renderViewState opens the preview only
 * once for each distinct non-empty path. When the preview succeeds, the activity returns RESULT_OK
 * with a FileData under "result". Otherwise it sets RESULT_CANCELED, and it finishes in both
 * cases.
 */
package com.evmedex.im.view.camera

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope

import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.EventDispatcher
import com.fenlenor.router.Router
import com.evmedex.im.helper.FileData
import com.evmedex.im.model.MimeType
import com.evmedex.im.view.BaseMviActivity

import kotlinx.coroutines.launch

import java.io.File

import org.jetbrains.anko._LinearLayout

class CameraActivity : BaseMviActivity<CameraContract.ViewState,
        CameraContract.ViewEvent, Effect, CameraViewModel<CameraContract.ViewEvent>>(),
        EventDispatcher<CameraContract.ViewEvent> {

    /**
     * This is an empty string when the launcher passes no "projectId". It goes both to
     * PreviewActivity and into the returned FileData.
     */
    internal val projectId : String by lazy {
        intent.getStringExtra("projectId") ?: ""
    }

    override fun getBackgroundColor(): Int = Color.BLACK
    override fun onCreateSelf(savedInstanceState: Bundle?): Boolean = false

    override val viewModel: CameraViewModel<CameraContract.ViewEvent> by viewModels()

    /**
     * The widget is built lazily on first use and given the view model as its event processor.
     */
    private val contentWidget by lazy { CameraWidget(lifecycleScope).apply { setEventProcessor(this@CameraActivity.viewModel) } }

    private var previewedPath: String? = null

    override fun onDestroy() {
        // Video is stopped before super.onDestroy tears the activity down.
        contentWidget.stopVideo()
        super.onDestroy()
    }

    override fun _LinearLayout.createContent(savedInstanceState: Bundle?): View {
        // "BACK" is used when no "cameraType" extra is given.
        return contentWidget.createContent(this, onBackPressedDispatcher, this@CameraActivity, intent.getStringExtra("cameraType") ?: "BACK")
    }

    override fun renderViewEffectSelf(effect: Effect) = contentWidget.renderViewEffectSelf(effect)

    override fun renderViewState(state: CameraContract.ViewState) {
        // Remembering the last previewed path stops a repeated state with the same path from
        // launching PreviewActivity again.
        state.path?.takeIf { it.isNotEmpty() && it != previewedPath }?.also { path ->
            previewedPath = path
            preview(path, state.isImage)
        }
        contentWidget.setTime(state.time)
    }

    override fun dispatchEvent(event: CameraContract.ViewEvent) {
        viewModel.processEvent(event)
    }

    private fun preview(path: String, isImage: Boolean) {
        lifecycleScope.launch {
            // This suspends until PreviewActivity returns, and result.isSuccess chooses between
            // the two result codes.
            val result = Router.on(PreviewActivity::class).with("srcPath", path).with("isImage", isImage).with("projectId", projectId).coStartForResult(this@CameraActivity)
            if (result.isSuccess) {
                val intent = Intent()
                val bundle = Bundle()
                val file = File(path)
                val ext = file.extension
                val mimeType = MimeType.getMimeTypeFromExtension(ext)
                val length = file.length()
                val name = file.name
                bundle.putParcelable("result", FileData(path, null, mimeType, length, name = name, projectId = projectId).createName(ext))
                intent.putExtras(bundle)
                setResult(RESULT_OK, intent)
            } else setResult(RESULT_CANCELED)
            finish()
        }
    }

}
