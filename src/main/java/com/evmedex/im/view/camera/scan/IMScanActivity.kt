/*
 * Runs a camera scanning screen and offers a suspend entry point that asks for camera permission,
 * opens this activity with a "type" extra, and returns the activity's result extras as a map. The
 * activity builds one lazily created CameraOcrWidget that is wired to the view model. View state
 * and effects from the base MVI flow are passed to that widget, and dispatched events go to the
 * view model.
 */
package com.evmedex.im.view.camera.scan

import android.Manifest
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.EventDispatcher
import com.fenlenor.router.Router
import com.evmedex.im.view.BaseMviActivity
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.matchParent

class IMScanActivity :
    BaseMviActivity<ScanContract.ViewState, ScanContract.ViewEvent, Effect, ScanViewModel<ScanContract.ViewEvent>>(),
    EventDispatcher<ScanContract.ViewEvent> {

    companion object {
        /**
         * Returns an empty map if permission is denied, the launch fails, or the result has no
         * extras, so callers see all three cases the same way.
         */
        suspend fun startForResult(fragmentActivity: FragmentActivity, type: String): Map<String, Any> {
            val result = LinkedHashMap<String, Any>()
            if (PermissionManager.coRequestAllPermissions(
                    fragmentActivity,
                    "请授予相机权限，以便正常使用扫码功能",
                    *arrayOf(
                        Manifest.permission.CAMERA
                    )
                )
            ) {
                Router.on(IMScanActivity::class)
                    .with(
                        "type", type
                    )
                    .coStartForResult(fragmentActivity).let {
                        if (it.isSuccess) {
                            it.getOrNull()?.extras?.let { bundle ->
                                // Skip extras whose keys start with an underscore; missing values become ""
                                bundle.keySet()?.filter { !it.startsWith("_") }
                                    ?.forEach {
                                        // For example, extras {"code": "A1", "_ts": 5} produce the
                                        // map {"code": "A1"}.
                                        result[it] = bundle.get(it) ?: ""
                                    }
                            }
                        }
                    }
            }
            return result
        }
    }

    override val viewModel by viewModels<ScanViewModel<ScanContract.ViewEvent>>()

    /**
     * Lazy, so the widget is made once on first access in createContent and the render methods
     * reuse that same instance.
     */
    private val contentWidget by lazy {
        CameraOcrWidget(
            lifecycleScope
        ).apply {
            setEventProcessor(viewModel)
        }
    }

    override fun _LinearLayout.createContent(savedInstanceState: Bundle?): View {
        val widget = contentWidget
        // Stores the launch type on the view model before the widget view is built; a missing
        // extra becomes an empty string.
        viewModel.cameraOcrType = intent.getStringExtra("type") ?: ""
        return widget.createImView(this, this@IMScanActivity)
            .lparams(matchParent, matchParent)
    }

    override fun renderViewEffectSelf(effect: Effect) {
        contentWidget.renderViewEffectSelf(effect)
    }

    override fun renderViewState(state: ScanContract.ViewState) {
        contentWidget.renderViewState(state)
    }

    /**
     * Events dispatched through the activity reach the same view model that the widget uses as its
     * event processor.
     */
    override fun dispatchEvent(event: ScanContract.ViewEvent) {
        viewModel.processEvent(event)
    }

}
