/*
 * Scans camera frames for a bar code or QR code and finishes the screen with the decoded text once
 * one is found. processEvent launches work in viewModelScope: focus events lead to a
 * focus-and-metering effect, and analyzer events run analyze on the IO dispatcher. analyze
 * serializes frames with a mutex and checks ocrFinished twice, so at most one successful frame
 * emits a FinishEffect. cameraOcrType must be set to SCAN_CODE before frames arrive; otherwise
 * each frame's analysis fails inside runCatching and is dropped.
 */
package com.evmedex.im.view.camera.scan

import androidx.camera.core.FocusMeteringAction
import androidx.lifecycle.viewModelScope
import com.fenlenor.android.mvi.CommonViewEffect
import com.fenlenor.android.mvi.event.EventProcessor
import com.fenlenor.extensions.toBundle
import com.fenlenor.functional.Optional
import com.fenlenor.functional.getOrDefault
import com.fenlenor.functional.orElse
import com.fenlenor.log.Logger
import com.fenlenor.util.Utils
import com.fenlenor.util.zxing.BarCode
import com.fenlenor.util.zxing.QRCode
import com.evmedex.im.helper.Utils as HelperUtils
import com.evmedex.im.view.BaseViewModel
import com.evmedex.im.view.camera.CameraViewEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ScanViewModel<E : CameraViewEvent> : BaseViewModel<ScanContract.ViewState>(ScanContract.ViewState()),
    EventProcessor<E> {
    lateinit var cameraOcrType: String
    private var ocrFinished: Boolean = false
    private var showToastWhenOcrError = false
    override fun processEvent(event: E) {
        viewModelScope.launch {
            when (event) {
                is CameraViewEvent.FocusMeteringAction -> {
                    HelperUtils.delay(1000) {
                        val action =
                            FocusMeteringAction.Builder(event.point).build()
                        setViewEffect(ScanContract.ViewEffect.StartFocusAndMetering(action = action))
                    }
                }
                is ScanContract.ViewEvent.AnalyzerEvent -> {
                    withContext(Dispatchers.IO) {
                        analyze(event)
                    }
                }
            }
        }
    }

    private val mutex = Mutex()

    private suspend fun analyze(event: ScanContract.ViewEvent.AnalyzerEvent) {
        // Quick check without the lock; the repeated check inside the lock stops a frame that was
        // waiting on the mutex from running after another frame has already finished.
        if (ocrFinished) {
            return
        }
        mutex.withLock {
            if (!ocrFinished) {
                val result = runCatching {
                    when (cameraOcrType) {
                        SCAN_CODE -> {
                            scanCode(event.image)
                        }
                        else -> {
                            throw IllegalArgumentException("不支持的类型")
                        }
                    }
                }
                // A failed result, such as an unsupported type or an uninitialized cameraOcrType,
                // is ignored, so the next frame simply tries again.
                if (result.isSuccess) {
                    val map = result.getOrThrow()
                    // A blank code gives success=false, which leaves ocrFinished false and keeps
                    // scanning.
                    ocrFinished = map["success"] as Boolean
                    if (showToastWhenOcrError) {
                        (map["_msg"] as? String)?.let { Utils.showMsg(it) }
                    }
                    if (ocrFinished) {
                        // The bundle carries the success and result entries from scanCode.
                        setViewEffect(CommonViewEffect.FinishEffect(map.toBundle()))
                    }
                }
            }
        }
    }

    private fun scanCode(cameraImage: CameraImage): Map<String, Any> {
        try {
            val finderBitmap = cameraImage.getFinderBitmap()
            // Try reading a bar code first, then fall back to a QR code
            val barCode: Optional<String> = try {
                Optional.ofNullable(BarCode.read(finderBitmap))
            } catch (e: Exception) {
                Logger.printThrowable(e)
                if (e is InterruptedException) {
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again here for code further up the worker thread.
                    Thread.currentThread().interrupt()
                }
                Optional.None
            }
            // QR decoding runs only when no bar code was read; if both fail, the code becomes an
            // empty string, which marks the frame unsuccessful.
            val code = barCode.orElse {
                try {
                    Optional.ofNullable(QRCode.read(finderBitmap))
                } catch (e: Exception) {
                    Logger.printThrowable(e)
                    if (e is InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    Optional.None
                }
            }.getOrDefault("")
            // The bitmap is recycled only after both decoders have used it.
            Utils.recycle(finderBitmap)
            return mutableMapOf(
                "success" to code.isNotBlank(),
                "result" to code
            )
        } catch (e: Exception) {
            Logger.printThrowable(e)
        }
        // Reached only when an exception escapes the steps above; this map has no result entry.
        return mapOf(
            "success" to false,
        )
    }

    companion object {
        /**
         * The only cameraOcrType value that analyze accepts.
         */
        const val SCAN_CODE = "scanCode"
    }
}
