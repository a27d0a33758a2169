/*
 * Runs face enrollment from a live camera feed: each analyzed frame is turned into a bitmap and
 * passed to BaseImageDispose, which reports guidance codes that are shown as prompts and, once a
 * face is accepted, a cropped bitmap. The isConfirmAdd flag gates the analyzer, so no frames are
 * processed while a candidate waits for confirmation or upload. Cancelling the dialog or a local
 * save error clears the flag and calls retry() to resume capture. On confirmation the feature
 * string goes to SP and the cropped image is saved locally. The bitmap is then written to a cache
 * file and uploaded on the IO dispatcher; a non-empty URL ends enrollment successfully, while an
 * empty URL or a failure deletes the stored face images, blanks the saved token and closes the
 * task.
 */
package com.evmedex.im.view.face

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.ImageProxy
import androidx.lifecycle.lifecycleScope

import com.ai.face.base.baseImage.BaseImageCallBack
import com.ai.face.base.baseImage.BaseImageDispose
import com.ai.face.base.utils.DataConvertUtils
import com.ai.face.base.view.camera.CameraXBuilder
import com.ai.face.core.engine.FaceAISDKEngine
import com.ai.face.faceSearch.search.Image2FaceFeature
import com.fenlenor.log.Logger
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.luck.picture.lib.utils.ToastUtils
import com.evmedex.im.Constants
import com.evmedex.im.R
import com.evmedex.im.RouteNav
import com.evmedex.im.databinding.ActivityAddFaceImageBinding
import com.evmedex.im.model.SP
import com.evmedex.im.model.repository.AppRepository

import java.io.File
import java.io.IOException
import java.util.Objects

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * des: 录入人脸
 */
class AddFaceImageActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAddFaceImageBinding
    private var cameraXFragment: FaceCameraXFragment? = null
    private lateinit var baseImageDispose:BaseImageDispose;
    /**
     * Set from onCompleted until the user cancels or a local save fails; analyze drops every frame
     * while it is true.
     */
    private var isConfirmAdd: Boolean = false;
    /**
     * Only assigned here, so onCompleted always goes through the confirmation dialog.
     */
    private var needConfirmAdd: Boolean = true;
    /**
     * Read from SP once when the activity is built, then used as the key for the saved cropped
     * image, the cache file name and clearFaceImages.
     */
    private var faceID: String = SP.platformCode();
    private var addFacePerformanceMode = 1;
    private lateinit var tipsTextView: TextView;
    /**
     * Assigned inside saveBitmapToFile before the upload result handlers read it; those handlers
     * delete it afterwards.
     */
    private lateinit var file: File;
    /**
     * Taken from the launching intent; finishAddFace uses it to choose between returning a result
     * to the caller and opening the home web container.
     */
    private var isTools: Boolean = false;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddFaceImageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SP.putValue("app_isBack", false);
        isTools = intent.getBooleanExtra("isTools", false);
        tipsTextView = binding.tipsView;
        baseImageDispose = BaseImageDispose(this, addFacePerformanceMode,
            object : BaseImageCallBack {
                override fun onCompleted(
                    bitmap: Bitmap,
                    silentLiveValue: Float,
                    faceBrightness: Float
                ) {
                    // Raised before feature extraction so that analyzer frames arriving in the
                    // meantime are ignored.
                    isConfirmAdd = true;
                    // The feature comes from the cropped bitmap and travels unchanged through the
                    // dialog into saveFaceVerifyData.
                    var faceFeature =
                        FaceAISDKEngine.getInstance(baseContext)
                            .croppedBitmap2Feature(bitmap)
                    if (needConfirmAdd) {
                        confirmAddFaceDialog(bitmap, silentLiveValue, faceFeature)
                    } else {
                        saveFaceVerifyData(bitmap, faceFeature);
                    }
                }

                override fun onProcessTips(actionCode: Int) {
                    addFaceTips(actionCode);
                }
            })

        var lensFacing = 0
        var cameraXBuilder = CameraXBuilder.Builder()
            .setCameraLensFacing(lensFacing)
            .setLinearZoom(0.1f)
            .setRotation(windowManager.defaultDisplay.rotation).setCameraSizeHigh(true)
            .create()
        cameraXFragment = FaceCameraXFragment.newInstance(cameraXBuilder);
        cameraXFragment!!.setOnAnalyzerListener(object : FaceCameraXFragment.OnAnalyzeData {
            override fun analyze(image: ImageProxy) {
                // A frame is converted and handed to the detector only while the activity is alive
                // and no candidate is pending; otherwise it is skipped.
                if (!isDestroyed && !isFinishing && !isConfirmAdd) {
                    baseImageDispose.dispose(
                        DataConvertUtils.imageProxy2Bitmap(image, 10, false)
                    )
                }
            }
        })
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_camerax, cameraXFragment!!).commit()
    }

    /**
     * 注册提示
     */
    private fun addFaceTips(tips: Int) {

        // Codes without a branch leave the previous tip text in place.
        when (tips) {
            -9 -> tipsTextView.text = "靠近摄像头";
            -8 -> tipsTextView.text = "离摄像头远一点";
            -7 -> tipsTextView.text = "未检测到人脸";

            //人脸动作
            30 -> tipsTextView.text = "平视正对摄像头";
            31 -> tipsTextView.text = "向左调整脸部";
            32 -> tipsTextView.text = "向右调整脸部";
            33 -> tipsTextView.text = "请勿抬头";
            34 -> tipsTextView.text = "请勿低头";
            35 -> tipsTextView.text = "请勿歪头";
            36 -> tipsTextView.text = "请勿闭眼";
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isConfirmAdd = false;
        baseImageDispose.release();
        cameraXFragment?.onDestroyView();
    }

    internal fun clearAddFaceData() {
        // The token is blanked first; finishAffinity then closes this activity together with those
        // below it in the same task.
        SP.putValue("lastUser_token", "")
        finishAffinity();
    }

    /**
     * In tools mode the outcome goes back through setResult, for example isSuccess true with url
     * "u" gives RESULT_OK with extras success=true and url="u", and a failure gives
     * RESULT_CANCELED. Otherwise the home page is opened, and in both cases this activity
     * finishes.
     */
    internal fun finishAddFace(isSuccess: Boolean, url: String = "") {
        if (isTools) {
            val intent = Intent();
            intent.putExtra("success", isSuccess);
            intent.putExtra("url", url);
            setResult(if (isSuccess) RESULT_OK else RESULT_CANCELED, intent);
        } else {
            RouteNav.WebContainer.with(Constants.homeUrl).startActivity(this);
        }
        finish()
    }

    /**
     * 确认是否添加人脸对话框
     */
    private fun confirmAddFaceDialog(bitmap: Bitmap, faceScore: Float, faceFeature: String) {
        val confirmDialog = ConfirmFaceDialog(this, bitmap, faceScore)
        // Confirm leaves isConfirmAdd true, so analysis stays paused while the save and upload
        // run.
        confirmDialog.btnConfirm.setOnClickListener { v ->
            saveFaceVerifyData(bitmap, faceFeature);
            confirmDialog.dialog.dismiss();
        }

        // Clearing the flag lets analyze feed frames again, and retry resets the detector for a
        // new capture.
        confirmDialog.btnCancel.setOnClickListener { v ->
            isConfirmAdd = false;
            confirmDialog.dialog.dismiss();
            baseImageDispose.retry()
        }
        // Since touching outside is disabled, this covers the back button; dismiss() from either
        // button does not trigger it, so retry is not called twice.
        confirmDialog.dialog.setOnCancelListener {
            isConfirmAdd = false;
            baseImageDispose.retry()
        }
        confirmDialog.dialog.show()
    }

    /**
     * The local steps run on the caller's thread inside this try, and their errors are handled by
     * the catch below. Errors in the launched coroutine never reach this catch; they come back
     * through the Result handlers instead.
     */
    private fun saveFaceVerifyData(bitmap: Bitmap, faceFeature: String) {
        try {
            // 人脸特征（用于比对）
            SP.putValue("faceFeature", faceFeature)
            // The cropped face is saved under the app's files directory with the fixed name from
            // Constants, tagged with faceID.
            val outputFile = filesDir.path + Constants.FACEFILENAME
            FaceAISDKEngine.getInstance(this).saveCroppedFaceImage(bitmap, outputFile, faceID);

            // Compression and upload run on IO, and each UI step switches back to Main.
            lifecycleScope.launch(Dispatchers.IO) {
                val imgURLResp = saveBitmapToFile(bitmap);

                imgURLResp.onSuccess { url ->
                    // 删除临时文件
                    if (file.exists()) {
                        file.delete()
                    }
                    // An empty string is how uploadFileByOkhttp reports no match or an error, so
                    // this branch gets the same toast, image deletion and task exit as a failed
                    // Result.
                    if (url.length > 0) {
                        // 执行主线程代码
                        withContext(Dispatchers.Main) {
                            finishAddFace(true, url)
                        }
                    } else {
                        // 执行主线程代码
                        withContext(Dispatchers.Main) {
                            ToastUtils.showToast(
                                this@AddFaceImageActivity,
                                "人脸比对未通过，已为您转至人工审核，请耐心等待"
                            )
                            deleteFaceFeature()
                            clearAddFaceData()
                        }
                    }
                }
                    .onFailure {
                        // 删除临时文件
                        if (file.exists()) {
                            file.delete()
                        }
                        // 执行主线程代码
                        withContext(Dispatchers.Main) {
                            ToastUtils.showToast(
                                this@AddFaceImageActivity,
                                "人脸比对未通过，已为您转至人工审核，请耐心等待"
                            )
                            deleteFaceFeature();
                            clearAddFaceData()
                        }
                    }

            }
        } catch (e: Throwable) {
            // Capture is re-enabled here rather than closing the task, so the user can try again.
            e.printStackTrace()
            ToastUtils.showToast(this, "人脸比对未通过，已为您转至人工审核，请耐心等待")
            deleteFaceFeature();
            isConfirmAdd = false
            baseImageDispose.retry()
        }
    }

    internal fun deleteFaceFeature() {
        Image2FaceFeature.getInstance(this).clearFaceImages(faceID);
    }

    /** 保存Bitmap到缓存文件并上传，返回上传后的地址
     * @param bitmap 要保存的Bitmap
     * @param quality 压缩质量 (0-100)
     * @param format 压缩格式
     */

    suspend fun saveBitmapToFile(
        bitmap: Bitmap,
        quality: Int = 100,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
    ): Result<String> = withContext(Dispatchers.IO) {
        // runCatching turns compression or file errors into a failed Result, which is logged and
        // then handled by the caller. Upload errors do not reach it, because uploadFileByOkhttp
        // catches them and returns an empty string.
        runCatching {
            // 创建临时文件
            val fileName = "face_${faceID}.jpg"
            // The name depends only on faceID, so faceID "A1" gives cacheDir/face_A1.jpg, and each
            // attempt overwrites the same file.
            file = File(cacheDir, fileName)

            // 写入文件
            file.outputStream().use { outputStream ->
                if (!bitmap.compress(format, quality, outputStream)) {
                    throw IOException("Failed to compress bitmap")
                }
            }

            // The file is uploaded with form fields built from the name and work code stored in
            // SP.
            uploadFileByOkhttp(
                file.name, AppRepository.faceParams(SP.name(), SP.workCode()), file.path
            )
        }.onFailure { e ->
            Logger.e("SaveBitmap", "Failed to save bitmap", e)
        }
    }

    /**
     * Returns tempFileUrl only when the first face_search_by_person entry exists and its match is
     * true. A null response, an empty list, a match that is false or null, a null tempFileUrl or
     * any Exception all give an empty string.
     */
    private suspend fun uploadFileByOkhttp(
        name: String, dynamicParams: Map<String, String> = emptyMap(), filePath: String
    ): String {
        try {
            var response = AppRepository.uploadFaceFile(name, dynamicParams, filePath)
            if (response != null) {
                if (response.actionResult?.face_face_search_by_person_face_add?.result?.face_search_by_person?.isNotEmpty() == true && response.actionResult?.face_face_search_by_person_face_add?.result?.face_search_by_person?.get(
                        0
                    )?.match == true
                ) {
                    return response.tempFileUrl ?: ""
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }


    /**
     * Builds the confirmation AlertDialog from dialog_confirm_base and previews the bitmap with
     * rounded corners through Glide. It exposes the dialog and both buttons so the caller can
     * attach listeners and call show.
     */
    class ConfirmFaceDialog {
        val dialog: AlertDialog
        val btnConfirm: Button
        val btnCancel: Button

        constructor(context: Context, bitmap: Bitmap, silentLiveValue: Float) {
            dialog = AlertDialog.Builder(context).create()
            val dialogView = View.inflate(
                context,
                R.layout.dialog_confirm_base, null
            )

            // requireNonNull throws if the dialog has no window. The transparent background lets
            // the inflated layout's own background show instead of the default dialog frame.
            val dialogWindow = Objects.requireNonNull(dialog.window)!!
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setView(dialogView)
            // 点击手机外部，弹窗不会消失
            dialog.setCanceledOnTouchOutside(false)

            // 活体检测图片预览
            val previewImage: ImageView = dialogView.findViewById<ImageView>(R.id.preview)!!
            Glide.with(context).load(bitmap)
                .transform(RoundedCorners(22))
                .into(previewImage)

            btnConfirm = dialogView.findViewById<Button>(R.id.btn_ok)!!
            btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)!!

        }
    }
}
