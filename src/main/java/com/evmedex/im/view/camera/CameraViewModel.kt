/*
 * Drives a camera screen by turning view events into view effects and state updates, each handled
 * in its own coroutine on viewModelScope. Taking a picture or starting a video first creates a
 * timestamped cache file, remembered in srcFile, whose output options go to the view as an effect.
 * The matching end event then puts that file's path into the view state if the file exists. While
 * recording, a timer job updates the shown mm:ss time, and stopping the video cancels it.
 */
package com.evmedex.im.view.camera

import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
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
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * The type parameter E limits which events processEvent accepts; the handled cases come from both
 * CameraViewEvent and CameraContract.ViewEvent.
 */
class CameraViewModel<E : CameraViewEvent>: BaseViewModel<CameraContract.ViewState>(CameraContract.ViewState()), EventProcessor<E> {
    /**
     * Holds the running timer so that a later start or stop can cancel it.
     */
    private var timerTask: Job? = null
    /**
     * Last file made by createFile; finish publishes this file, not the output carried by the
     * event.
     */
    private val srcFile = MutableLiveData<File>()


    override fun onCleared() {
        stopTimer()
        viewModelScope.cancel()
        super.onCleared()
    }

    override fun processEvent(event: E) {
        viewModelScope.launch {
            when (event) {
                is CameraViewEvent.FocusMeteringAction -> {
                    Utils.delay(1000) {
                        val action = FocusMeteringAction.Builder(event.point).build()
                        setViewEffect(CameraContract.ViewEffect.StartFocusAndMetering(action))
                    }
                }
                is CameraContract.ViewEvent.TakePictureStart -> {
                    val output =
                        ImageCapture.OutputFileOptions.Builder(createFile(Constants.FILE_DIR.IMAGE, "jpg"))
                            .build()
                    setViewEffect(CameraContract.ViewEffect.TakePicture(output))
                }
                is CameraViewEvent.TakePictureEnd -> {
                    finish(true)
                }
                is CameraContract.ViewEvent.StartVideo -> {
                    val output =
                        VideoCapture.OutputFileOptions.Builder(createFile(Constants.FILE_DIR.VIDEO, "mp4"))
                            .build()
                    setViewEffect(CameraContract.ViewEffect.StartVideo(output))
                    startTimer()
                }
                is CameraViewEvent.StopVideo -> {
                    stopTimer()
                    // Finishing happens only when the event carries an output file that exists;
                    // otherwise no path is set.
                    event.output?.takeIf { it.isExists() }?.let {
                        finish(false)
                    }
                }

            }
        }
    }


    private fun startTimer() {
        val previous = timerTask
        // The previous timer is cancelled and awaited before the new one starts ticking, and
        // runCatching swallows any failure of that cancel.
        timerTask = viewModelScope.launch(Dispatchers.IO) {
            previous?.let {
                it.runCatching {
                    cancelAndJoin()
                }
            }
            launch {
                com.fenlenor.util.Utils.timer {
                    setVideoTime(it)
                }
            }
        }
    }
    private fun stopTimer() {
        timerTask?.let {
            viewModelScope.launch {
                try {
                    it.cancelAndJoin()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

    }

    private fun setVideoTime(count: Int) {
        Logger.d("setVideoTime: $count")
        // The count is read as seconds, so 125 gives 02:05, and zero or a negative count gives
        // 00:00.
        val time  = if (count > 0) {
            "${String.format("%02d", count / 60)}:${String.format("%02d", count % 60)}"
        } else {
            "00:00"
        }
        viewState = viewState.copy(time = time)
    }

    private fun finish(isImage: Boolean) {
        srcFile.value?.takeIf {
            it.isExists()
        }?.let {
            // isImage tells the photo from the video; the timer text is cleared.
            viewState = viewState.copy(path = it.absolutePath, isImage = isImage, time = "")
        }
    }

    private fun createFile(dir: String, suffix: String): File {
        val fileName = "${System.currentTimeMillis()}.$suffix"
        val file = CacheFileUtils.getCacheFile(fileName, dir, false)
        // postValue lets this record be made from any thread; the value becomes visible once the
        // main thread applies it.
        srcFile.postValue(file)
        return file
    }
}
