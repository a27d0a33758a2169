/*
 * Records microphone audio into a temporary MPEG-4/AAC file through a single shared MediaRecorder,
 * then reports that file with its duration. start checks permissions on the top activity and calls
 * startImpl. startImpl builds or reuses the recorder through initRecorder, points it at a new file
 * from createFile, and starts it. Recording ends through stopImpl, either from stop or from the
 * info listener when a limit is reached. The recorder, file, isStart and time fields are shared
 * across calls, and isStart rejects a second start while recording is running.
 */
package com.evmedex.im.helper

import android.Manifest
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.ComponentActivity
import com.fenlenor.android.helper.withTopActivity
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.util.CacheFileUtils
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.Utils
import java.io.File
import java.util.concurrent.TimeUnit

object AudioRecordHelper {

    private var mediaPlayer: MediaPlayer? = null
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    private var isStart = false

    private var time = 0L


    suspend fun start(): Boolean {
        if (isStart) {
            Utils.showMsg("录音中,请稍后")
            return false
        }
        // Clear the previous result so the return value reflects only this attempt.
        file = null
        time = 0
        withTopActivity { activity ->
            if (PermissionManager.hasAllPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // When permissions first have to be requested, this call does not start recording,
                // so file stays null and start returns false.
                startImpl()
            } else {
                activity as ComponentActivity
                val result = activity.requestAllMediaPermission()
                if (!result) {
                    Utils.showMsg("获取录音权限失败")
                }
            }
            activity
        } ?: Utils.showMsg("录音失败,请稍后")

        // The call succeeds only if createFile ran during this call and startImpl did not clear
        // file after a failure.
        return file != null && file!!.isExists()
    }

    /**
     * Returns null when there is no file, for example after a failed start, a failed
     * recorder.stop, or a second call.
     */
    fun stop(): AudioFile? {
        // Capture the stop time before stopping and probing, so the fallback elapsed time does not
        // include that work.
        val stopTime = System.nanoTime()
        // If recording was already stopped by the limit listener, only the message is shown, and
        // the file it produced is still returned.
        recorder?.takeIf { isStart }?.apply {
            stopImpl(this)
        } ?: run {
            Utils.showMsg("录音未开启")
        }
        val path = file ?: return null

        // The duration comes from the player in milliseconds, and any failure to open or prepare
        // the file gives -1.
        val audioTime = try {
            initPlayer().run {
                try {
                    setDataSource(path.absolutePath)
                    prepare()
                    duration
                } finally {
                    // Release the player whether or not prepare succeeded.
                    release()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            -1
        }


        // For example, 2600 ms becomes 2.6 and rounds to 3. The fallback truncates, so 2.9e9 ns
        // since the start time gives 2.
        val second = if (audioTime > 0) {
            Math.round(audioTime / 1000.0f).toLong()
        } else {
            TimeUnit.NANOSECONDS.toSeconds(stopTime - time)
        }

        // Clear the file so a repeated stop returns null.
        file = null
        return AudioFile(path, second)
    }

    /**
     * Returns the cached mediaPlayer if it is set, otherwise a new player, and the caller releases
     * it.
     */
    private fun initPlayer(): MediaPlayer {
        return mediaPlayer ?: MediaPlayer()
    }

    /**
     * Reuses a live recorder. On a configuration failure the recorder is released and the field
     * stays null, and startImpl reads only that field.
     */
    private fun initRecorder(): MediaRecorder? {
        recorder?.let { return@initRecorder it }

        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31 and above use the constructor that takes a Context.
            MediaRecorder(ContextHolder.get())
        } else {
            MediaRecorder()
        }

        mediaRecorder.setOnErrorListener { mr, _, _ ->
            mr?.reset()
        }

        //录音时长或文件大小达到上限
        mediaRecorder.setOnInfoListener { mr, what, extra ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                // When the 60 s limit is reached, stopImpl releases the recorder and clears
                // isStart, and the file is kept for stop to report.
                stopImpl(mr!!)
            }

        }

        // The source, format and encoder must be set in this order, before the output file and
        // prepare.
        runCatching {
            mediaRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            }
        }.onFailure {
            it.printStackTrace()
            mediaRecorder.release()
            recorder = null

            Utils.showMsg(it.message ?: "录音初始化失败")
        }.onSuccess {
            recorder = mediaRecorder
        }
        return mediaRecorder
    }

    private fun startImpl() {
        initRecorder()
        recorder?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // API 26 and above accept a File directly, while older versions need the path.
                setOutputFile(createFile())
            } else {
                setOutputFile(createFile().absolutePath)
            }

            // The limit is 60000 ms, or 60 s, and reaching it fires the info listener.
            setMaxDuration(60000) //设置最大录音时长

            runCatching {
                prepare()
                start()
            }.onSuccess {
                // This start timestamp is what stop uses as its fallback duration.
                time = System.nanoTime()
                isStart = true
            }.onFailure {
                // Release the recorder and clear its state so start returns false and the next
                // attempt builds a new recorder.
                release()
                this@AudioRecordHelper.recorder = null
                file = null
                Utils.showMsg(it.message ?: "录音启动失败")

                it.printStackTrace()
            }
        }
    }

    /**
     * Remove the listeners first so that stopping cannot call back into stopImpl for a recorder
     * that is being released.
     */
    private fun stopImpl(recorder: MediaRecorder) {
        recorder.setOnErrorListener(null)
        recorder.setOnInfoListener(null)

        runCatching {
            recorder.stop()
        }.onFailure {
            it.printStackTrace()
            // If recorder.stop fails, the file has no usable recording, so it is dropped and stop
            // returns null.
            file = null
        }

        recorder.release()
        isStart = false
        this.recorder = null
    }


    private fun createFile(): File {

        // Storing the file in the field is what lets start and stop find the recording.
        file = CacheFileUtils.getTempFile(".mp3")
        return file!!
    }
}
