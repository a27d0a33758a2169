/*
 * Turns camera view events into view effects and view-state updates for video recording. A start
 * request creates a timestamped mp4 cache file, remembers it in srcFile, emits a StartVideo effect
 * and runs a timer that writes an mm:ss time into the state. A stop request cancels the timer and,
 * if the recorded output exists, publishes the remembered file's path. A refresh request deletes
 * that file and resets path and time. The start, stop and onCleared paths all share the single
 * timerTask handle.
 */
package com.evmedex.im.view.camera.video

import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.VideoCapture
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evmedex.im.Constants
import com.fenlenor.android.mvi.event.EventProcessor
import com.fenlenor.extensions.isExists
import com.fenlenor.log.Logger
import com.fenlenor.util.CacheFileUtils
import com.evmedex.im.helper.Utils
import com.evmedex.im.helper.isExists
import com.evmedex.im.view.BaseViewModel
import com.evmedex.im.view.camera.CameraContract
import com.evmedex.im.view.camera.CameraViewEvent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoViewModel<E : CameraViewEvent> :
    BaseViewModel<CameraContract.ViewState>(CameraContract.ViewState()),
    EventProcessor<E> {
    /**
     * Holds the outer job from startTimer; the counting coroutine is its child, so cancelling this
     * job stops the counting too.
     */
    private var timerTask: Job? = null
    private val srcFile = MutableLiveData<File>()

    override fun processEvent(event: E) {
        viewModelScope.launch {

            when (event) {
                is CameraViewEvent.FocusMeteringAction -> {
                    // The metering action is built from event.point inside the Utils.delay(1000)
                    // block rather than immediately.
                    Utils.delay(1000) {
                        val action = FocusMeteringAction.Builder(event.point).build()
                        setViewEffect(CameraContract.ViewEffect.StartFocusAndMetering(action))
                    }
                }
                is CameraContract.ViewEvent.StartVideo -> {
                    val file =
                        createFile(Constants.FILE_DIR.VIDEO, "mp4")
                    val output = VideoCapture.OutputFileOptions.Builder(file).build()
                    setViewEffect(CameraContract.ViewEffect.StartVideo(output))
                    startTimer()
                }
                is CameraViewEvent.StopVideo -> {
                    stopTimer()
                    // 视频录制结束
                    if (event.output != null && event.output.isExists()) {
                        // false marks the file as a video for the preview.
                        finish(false) // 保留视频文件
                    }
                }
                is CameraViewEvent.RefreshVideo -> {
                    // 删除录制的视频文件
                    srcFile.value?.takeIf { it.isExists() }?.let { f ->
                        val deleted = f.delete()
                        Logger.d(
                            "VideoViewModel",
                            "删除录制视频: ${f.absolutePath}, 结果: $deleted"
                        )
                    }
                    // Clearing the remembered file means a later finish call finds nothing and
                    // cannot republish the path of the file just deleted.
                    srcFile.value = null
                    viewState =
                        viewState.copy(
                            path = "",
                            time = "00:00"
                        )
                }
            }
        }
    }

    private fun startTimer() {
        val previous = timerTask
        // The new job cancels the previous timer and waits for it before it starts counting, so
        // two timers do not write the time together.
        timerTask = viewModelScope.launch(Dispatchers.IO) {
            previous?.let { job ->
                runCatching { job.cancelAndJoin() }
            }
            launch {
                com.fenlenor.util.Utils.timer {
                    // The view state is written on the main dispatcher, not on the IO dispatcher
                    // the timer runs on.
                    withContext(Dispatchers.Main) {
                        setVideoTime(it)
                    }
                }
            }
        }
    }

    private fun stopTimer() {
        timerTask?.let { task ->
            viewModelScope.launch {
                try {
                    task.cancelAndJoin()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun setVideoTime(count: Int) {
        Logger.d("setVideoTime: $count")
        // For example, count 75 gives minutes 1 and seconds 15, shown as "01:15". Minutes are not
        // capped, so 3600 gives "60:00". Zero or negative counts show "00:00".
        val time = if (count > 0) {
            val minutes = count / 60
            val seconds = count % 60
            "%02d:%02d".format(minutes, seconds)
        } else {
            "00:00"
        }
        viewState = viewState.copy(time = time)
    }

    private fun finish(isImage: Boolean) {
        // Nothing changes if no file is remembered or the file is missing on disk.
        srcFile.value?.takeIf { it.isExists() }?.let { file ->
            viewState =
                viewState.copy(
                    path = file.absolutePath,
                    time = "00:00",
                    isImage = isImage,
                )
        }
    }

    private fun createFile(dir: String, extension: String): File {
        // The name comes from the millisecond clock, so two files created in the same millisecond
        // get the same name.
        val fileName = "${System.currentTimeMillis()}.$extension"
        val file = CacheFileUtils.getCacheFile(fileName, dir, false)
        // postValue applies the value later on the main thread, so srcFile.value can still hold
        // the old file right after this call returns.
        srcFile.postValue(file)
        return file
    }

    override fun onCleared() {
        stopTimer()
        // Cancelling the scope also cancels timerTask, because that job was launched in this
        // scope.
        viewModelScope.cancel()
        super.onCleared()
    }
}
