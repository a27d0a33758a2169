/*
 * Hosts a camera screen for recording video, with the layout built by a widget whose events go
 * straight to the view model. When the view state reports a new capture path, it shows a loading
 * dialog and, for a video when workMarker is 1, first copies a font and an icon into app storage
 * and has VideoProcessor compress the clip and stamp two lines of text on it. Either way, the file
 * goes to PreviewActivity, and the result from that screen decides whether this activity returns a
 * FileData or a cancellation before it finishes.
 */
package com.evmedex.im.view.camera.video

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope

import com.fenlenor.android.mvi.Effect
import com.fenlenor.android.mvi.event.EventDispatcher
import com.fenlenor.router.Router
import com.evmedex.im.R
import com.evmedex.im.helper.FileData
import com.evmedex.im.helper.VideoProcessor
import com.evmedex.im.model.MimeType
import com.evmedex.im.view.BaseMviActivity
import com.evmedex.im.view.camera.CameraContract
import com.evmedex.im.view.camera.CameraViewEvent
import com.evmedex.im.view.camera.PreviewActivity

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.launch

import org.jetbrains.anko._LinearLayout

class VideoActivity : BaseMviActivity<CameraContract.ViewState, CameraContract.ViewEvent, Effect, VideoViewModel<CameraContract.ViewEvent>>(), EventDispatcher<CameraContract.ViewEvent> {

    private lateinit var cameraType: String
    private var tipTxt = ""
    /**
     * The default of 1 is replaced in createContent, where a missing extra gives 0 and so turns
     * the watermark off.
     */
    var workMarker = 1
    lateinit var workMarkerText: String
    lateinit var locationDesc: String
    override val viewModel: VideoViewModel<CameraContract.ViewEvent> by viewModels()

    /**
     * It is built on first access in createContent and sends its events to the view model, so the
     * view model must be available before the layout is created.
     */
    private val contentWidget by lazy {
        VideoWidget(lifecycleScope).apply {
            setEventProcessor(viewModel)
        }
    }
    var projectId = ""
    var flag = ""
    override fun onDestroy() {
        // Stops the recording or playback while the activity still exists, before super tears it
        // down.
        contentWidget.stopVideo()
        super.onDestroy()
    }
    
    override fun getBackgroundColor() = Color.BLACK

    override fun _LinearLayout.createContent(savedInstanceState: Bundle?): View {
        // A missing string extra becomes the text "null" through toString, not an empty string,
        // and that text can end up in the watermark lines.
        cameraType = intent.getStringExtra("cameraType").toString()
        workMarker = intent.getIntExtra("workMarker", 0)
        workMarkerText = intent.getStringExtra("workMarkerText").toString()
        locationDesc = intent.getStringExtra("locationDesc").toString()
        tipTxt = intent.getStringExtra("tipTxt").toString()
        projectId= intent.getStringExtra("projectId").toString()
        flag = intent.getStringExtra("flag").toString()
        return contentWidget.createContent(this, onBackPressedDispatcher, this@VideoActivity, cameraType, tipTxt)
    }

    override fun renderViewEffectSelf(effect: Effect) {
        contentWidget.renderViewEffectSelf(effect)
    }

    /**
     * The state is rendered again on every timer update, so without this guard the same capture
     * would be processed and previewed over and over.
     */
    private var previewedPath: String? = null

    override fun renderViewState(state: CameraContract.ViewState) {
        // A null or empty path only updates the timer, and a path that was already handled is
        // skipped.
        state.path?.takeIf { it.isNotEmpty() && it != previewedPath }?.let {
            previewedPath = it
            showLoadingDialog()
            preview(it, state.isImage)
        }
        contentWidget.setTime(state.time)
    }

    override fun dispatchEvent(event: CameraContract.ViewEvent) {
        viewModel.processEvent(event)
    }

    private fun preview(path: String, image: Boolean) {
        // 协程直接写在 lifecycleScope 中
        lifecycleScope.launch {
            // Photos, and videos with workMarker set to anything other than 1, go straight to the
            // preview without processing.
            if (!image && workMarker == 1) {
                // Each run writes to the same fixed output name, so a new watermark overwrites the
                // previous processed clip.
                val outputFilePath = "${filesDir}/processed_video.mp4"
                val localFontPath = "${filesDir}/simhei.ttf"
                val localIconPath = "${filesDir}/icon.png"
                copyFontToLocal(localFontPath)
                copyDrawableToLocal(R.drawable.ic_location2, localIconPath)
                val fontFile = File(localFontPath)
                val iconFile = File(localIconPath)
                // The copy helpers only print their exceptions, so these checks are where a failed
                // copy shows up; the original video is then previewed without a watermark.
                val copied = runCatching {
                    check(fontFile.exists() && fontFile.length() > 0) { "字体文件复制失败：$localFontPath" }
                    check(iconFile.exists() && iconFile.length() > 0) { "图标文件复制失败：$localIconPath" }
                }.onFailure { it.printStackTrace() }.isSuccess
                if (!copied) {
                    startPreview(path, image)
                    return@launch
                }

                // On failure the callback falls back to the unwatermarked original, so the user
                // always reaches the preview.
                VideoProcessor.compressAndAddWatermark(
                    inputPath = path,
                    outputPath = outputFilePath,
                    firstLineText = workMarkerText,
                    secondLineText = locationDesc,
                    fontPath = localFontPath,
                    iconPath = localIconPath,
                ) { isSuccess ->
                    if (isSuccess) {
                        startPreview(outputFilePath, image)
                    } else {
                        startPreview(path, image)
                    }
                }

            } else
                startPreview(path, image)
        }

    }

    /**
     * 复制绘制文字字体到本地
     */
    private fun copyFontToLocal(localFontPath: String) {
        val localFontFile = File(localFontPath)
        // The copy is skipped when a non-empty file is already there, so after the first
        // successful run the asset is not copied again.
        if (localFontFile.exists() && localFontFile.length() > 0) return

        val assetFontPath = "simhei.ttf"
        try {
            assets.open(assetFontPath).use { inputStream ->
                FileOutputStream(localFontFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            // Passing false for ownerOnly makes the file readable by everyone, not just the app.
            localFontFile.setReadable(true, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 复制图片资源到本地
     */
    private fun copyDrawableToLocal(drawableResId: Int, targetPath: String) {
        val targetFile = File(targetPath)
        // Like the font, a non-empty icon that already exists is reused; a drawable that is not a
        // raw image file would still be copied as its compiled bytes.
        if (targetFile.exists() && targetFile.length() > 0) return

        try {
            // 确保目标目录存在
            targetFile.parentFile?.mkdirs()

            // 直接从资源文件获取输入流
            resources.openRawResource(drawableResId).use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }

            // 设置文件可读权限
            targetFile.setReadable(true, false)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun startPreview(path: String, image: Boolean) {
        // The dialog opened in renderViewState is closed here, on every path, before the preview
        // opens.
        dismissLoadingDialog()
        // 协程中调用挂起函数
        lifecycleScope.launch {
            // This suspends until PreviewActivity finishes, then reads its success flag.
            val result = Router.on(PreviewActivity::class)
                .with("srcPath", path).with("isImage", image).with("flag", flag)
                .with("projectId", projectId).coStartForResult(this@VideoActivity)
            if (result.isSuccess) {
                // When processing succeeded, the path is the processed clip, so the size, name and
                // type describe the watermarked file.
                val file = File(path)
                val extension = file.extension
                val mimeType = MimeType.getMimeTypeFromExtension(extension)
                val fileSize = file.length()

                val data = FileData(path, null, mimeType, fileSize, "", file.name, flag, "", 0, projectId)
                    .createName(extension)
                val intent = Intent().apply {
                    putExtras(Bundle().apply { putParcelable("result", data) })
                }
                setResult(Activity.RESULT_OK, intent)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }
            // The activity finishes whether the preview was accepted or not, so each capture can
            // return only one result.
            finish()
        }
    }

    override fun onCreateSelf(savedInstanceState: Bundle?) = false
}
