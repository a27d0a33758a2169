/*
 * Lets the user pick photos, videos or documents from the gallery picker, the system camera,
 * in-app camera and video screens, or the system document picker, and turns each pick into
 * FileData. There are two ways to call it. On the web path, getActions stores a handler, type and
 * count in this singleton, then onAction reports back a JSON array string through setResult. The
 * suspend entry points instead hand a FileData list to a callback the caller passes in. The
 * pickers ask for permission first and report (false, null) when it is refused. Because the state
 * is shared, getActions must run before onAction, and a later getActions call replaces the earlier
 * handler.
 */
package com.evmedex.im.helper

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.core.net.UriCompat
import androidx.fragment.app.FragmentActivity
import com.fenlenor.android.StartActivityResult
import com.fenlenor.android.helper.withTopActivity
import com.fenlenor.android.manager.LifecycleManager
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.android.startActivityResult
import com.fenlenor.extensions.toJsonArray
import com.fenlenor.extensions.toUri
import com.fenlenor.log.Logger
import com.fenlenor.router.Router
import com.fenlenor.util.CacheFileUtils
import com.fenlenor.util.ContextHolder
import com.fenlenor.util.Utils
import com.fenlenor.utils.FileIOUtils
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.evmedex.im.model.MimeType
import com.evmedex.im.view.camera.CameraActivity
import com.evmedex.im.view.camera.video.VideoActivity
import com.evmedex.im.view.dialog.Action
import com.evmedex.im.view.web.GlideEngine
import com.evmedex.im.view.web.WebHelper
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

object FileSelectHelper {

    /**
     * Tag strings that onAction, chooseFile and chooseWorkMarkerFile compare against incoming
     * action values.
     */
    object ActionTag {
        const val ACTION_CAMERA = "camera"
        const val ACTION_ALBUM = "album"
        const val ACTION_VIDEO = "video"
        const val ACTION_FILE = "file"
    }

    /**
     * Stored by getActions and read only by setResult, so results go to whichever handler was
     * registered last; while it is null, setResult does nothing.
     */
    private var handler: ((isSuccess: Boolean, result: String) -> Unit)? = null

    /**
     * Within this object only the value "image" changes behaviour, through isImage, which picks
     * the action list and the JSON shape.
     */
    internal var type = "all"//all image video

    internal var count: Int = 1

    private fun isImage() = type == "image"

    /**
     * Image mode offers album and camera only; allActions adds the local-file entry.
     */
    private val imageActions = listOf(
        Action("相册", ActionTag.ACTION_ALBUM),
        Action("从相机获取", ActionTag.ACTION_CAMERA),
    )

    private val allActions = listOf(
        Action("相册", ActionTag.ACTION_ALBUM),
        Action("从相机获取", ActionTag.ACTION_CAMERA),
        Action("本机文件", ActionTag.ACTION_FILE)
    )

    /*
     * String type: all, image, video
     * int count: 限制个数
     * handler(boolean isSuccess,String result):回调
     */
    fun getActions(type: String, count: Int, handler: (isSuccess: Boolean, result: String) -> Unit) =
        FileSelectHelper.also {
            // These assignments go on the shared singleton, so they must happen before onAction
            // and setResult read them.
            this.handler = handler
            this.type = type
            this.count = count
        }.run { if (isImage()) imageActions else allActions }

    /**
     * Album and the default case run off the main thread on IO. The camera case waits for the
     * capture, then copies the photo on the owner's lifecycle scope.
     */
    suspend fun onAction(action: Action, owner: WebHelper, flag: String, projectId: String) {
        when (action.tag) {
            ActionTag.ACTION_ALBUM -> withContext(Dispatchers.IO) { chooseAlbumFiles(owner, flag, projectId) }
            ActionTag.ACTION_CAMERA -> cameraImage { uri ->
                if (uri.isNotEmpty()) {
                    owner.lifecycleScope.launch(Dispatchers.IO) {
                        // The capture is copied to a fresh cache file with a jpg suffix; if the
                        // copy yields null, toResultString receives null and the handler gets
                        // "[]".
                        val file = copyUri2Cache(File(uri).toUri(), "jpg")
                        setResult(
                            true,
                            toResultString(
                                file?.run {
                                    mutableListOf(
                                        FileData(path = file.absolutePath, flag = flag, projectId = projectId)
                                            .createName("jpg")
                                    )
                                }
                            )
                        )
                    }
                } else setResult()
            }

            else -> withContext(Dispatchers.IO) {
                // Any tag other than album or camera, including file, ends up here.
                FileSelectChooser(
                    owner,
                    flag, projectId
                ).run()
            }
        }
    }


    /**
     * Keeps only entries that have a non-empty path or a uri, and prefers the uri's safe string
     * over the path. For example, in image mode a FileData with no uri and path "/c/a.jpg" becomes
     * [{"path":"/c/a.jpg","content":""}]; in other modes it becomes ["/c/a.jpg"].
     */
    internal fun toResultString(files: List<FileData>?): String {
        return if (files == null) "[]"
        else if (isImage()) {
            files.toJsonArray({ it.path.isNotEmpty() || it.uri != null }) {
                "{\"path\":\"${(it.uri?.let { uri -> UriCompat.toSafeString(uri) } ?: it.path)}\",\"content\":\"\"}"
            }
        } else {
            files.toJsonArray({ it.path.isNotEmpty() || it.uri != null }) {
                "\"${(it.uri?.let { uri -> UriCompat.toSafeString(uri) } ?: it.path)}\""
            }
        }
    }

    /**
     * The defaults (false, "[]") are how a cancelled or failed camera capture is reported on the
     * web path.
     */
    internal fun setResult(isSuccess: Boolean = false, result: String = "[]") {
        handler?.also {
            Logger.e("chooseAlbum result:$result")
            it(isSuccess, result)
        }
    }

    // type: all 全部，video 视频，其余为图片
    suspend fun chooseAlbum(
        owner: Activity,
        type: String,
        count: Int,
        flag: String,
        projectId: String,
        cb: (suspend (isSuccess: Boolean, List<FileData>?) -> Unit)? = null
    ): List<FileData>? = chooseAlbum(
        owner,
        when (type) {
            "all" -> 0
            "video" -> 2
            else -> 1
        },
        count, flag, projectId, cb
    )

    /*
     * chooseMode: 0 全部，1 图片，2 视频
     * flag 标识
     * cb 选择结果回调
     */
    suspend fun chooseAlbum(
        owner: Activity,
        chooseMode: Int,
        count: Int,
        flag: String,
        projectId: String,
        cb: (suspend (isSuccess: Boolean, List<FileData>?) -> Unit)? = null
    ): List<FileData>? {
        // The cast throws if owner is not a ComponentActivity; a refused permission reports
        // (false, null) and returns null.
        return if (!(owner as ComponentActivity).requestAllMediaPermission()) {
            Utils.showMsg("未获取到相册权限")
            cb?.invoke(false, null)
            null
        } else {
            // suspendCoroutine suspends until the picker calls back exactly once, through either
            // onResult or onCancel.
            val result =
                suspendCoroutine<Array<LocalMedia>> { continuation ->
                    PictureSelector.create(owner)
                        .openGallery(chooseMode)// 全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                        .isDisplayCamera(false)// 是否显示拍照按钮，默认 true
                        .isFastSlidingSelect(true)// 是否支持图片滑动选择，默认 false
                        .isWithSelectVideoImage(true)// 视频和图片是否可以同选，默认 false
                        .isPreviewFullScreenMode(false)// 预览页图片是否以全面屏预览，默认 true
                        .setImageEngine(GlideEngine())
                        .setSelectionMode(// 2 多选，1 单选
                            if (count > 1) 2 else 1
                        )
                        .setMaxSelectNum(count) // 最大选择数量
                        .forResult(
                            object : OnResultCallbackListener<LocalMedia> {
                                override fun onResult(result: ArrayList<LocalMedia>?) {
                                    // A null list from the picker is treated the same as an empty
                                    // selection.
                                    continuation.resume(result?.toTypedArray() ?: emptyArray())
                                }

                                override fun onCancel() {
                                    // Cancelling resumes with an empty array, which the
                                    // empty-result branch below reports as success with a null
                                    // list.
                                    continuation.resume(emptyArray())
                                }
                            }
                        )
                }

            // An empty selection counts as success with no files, so callers must handle (true,
            // null).
            if (result.isEmpty()) {
                cb?.invoke(true, null)
                null
            } else {
                // Each item becomes a FileData whose uri is parsed from availablePath. The name
                // extension comes from the mime type, or is empty when that type is unknown.
                coroutineScope {
                    result.map { media ->
                        FileData(
                            uri = Uri.parse(media.availablePath),
                            mimeType = media.mimeType,
                            name = media.fileName,
                            size = media.size,
                            duration = media.duration,
                            flag = flag,
                            projectId = projectId
                        ).createName(MimeType.getFileExtension(media.mimeType) ?: "")
                    }.toMutableList().also { cb?.invoke(true, it) }
                }
                // The files reach the caller only through cb; this function returns null on every
                // path.
                null
            }
        }
    }

    // 拍照，结果以 FileData 回调
    suspend fun chooseByCamera(
        activity: FragmentActivity,
        flag: String,
        cameraType: String,
        projectId: String,
        callHandler: (suspend (isSuccess: Boolean, List<FileData>?) -> Unit)? = null
    ) {
        // A refused camera permission reports (false, null) without opening the camera screen.
        if (!activity.requestCameraPermission()) {
            Utils.showMsgWithUiThread("未获取到相机权限")
            callHandler?.invoke(false, null)
        } else {
            val result =
                Router.on(CameraActivity::class)
                    .with("cameraType", cameraType)
                    .with("projectId", projectId)
                    .coStartForResult(activity)
            // The camera screen still opens and is awaited even when nobody wants the result.
            if (callHandler == null) {
                return
            }
            if (!result.isSuccess) {
                Utils.showMsg("")
                return callHandler.invoke(false, null)
            }
            // On API 33 and above the type-safe getParcelable is used; older releases fall back to
            // the deprecated untyped call.
            val fileData = result.getOrNull()?.extras?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("result", FileData::class.java)
                } else {
                    it.getParcelable<FileData>("result")
                }
            }
            if (fileData == null) {
                Utils.showMsg("拍摄失败")
                return callHandler.invoke(false, null)
            }
            // The caller's flag and projectId replace whatever the camera screen put into the
            // returned FileData.
            fileData.flag = flag
            fileData.projectId = projectId
            callHandler.invoke(true, mutableListOf(fileData))
        }
    }

    // 选择本地文件
    suspend fun chooseFileBySys(
        activity: FragmentActivity,
        count: Int,
        type: String = "*/*",
        flag: String,
        projectId: String = "",
        callHandler: (suspend (isSuccess: Boolean, List<FileData>?) -> Unit)? = null
    ) {
        // With permission granted, the activity's startActivityResult is passed in as a factory,
        // so the implementation only needs a suspend Intent-to-result function.
        if (!activity.requestAllMediaPermission()) {
            Utils.showMsg("未获取到文件权限")
            callHandler?.invoke(false, null)
        } else {
            chooseFileBySysImpl(
                { intent -> activity.startActivityResult(intent) },
                count, type, flag, projectId, callHandler
            )
        }
    }

    private suspend fun chooseFileBySysImpl(
        resFactory: suspend (Intent) -> StartActivityResult<Intent>,
        count: Int,
        type: String = "*/*",
        flag: String = "PreLoan",
        projectId: String = "",
        callHandler: (suspend (isSuccess: Boolean, List<FileData>?) -> Unit)? = null
    ) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            setType(type)
            //是否允许多个选择 单选和多选
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
        }
        val res = resFactory(intent)
        // A missing result reports (false, null). The trailing ?: Unit keeps the return type Unit
        // when callHandler is null.
        val resultIntent = res.getOrNull() ?: return callHandler?.invoke(false,null) ?: Unit
        val data = resultIntent.data
        val clipData = resultIntent.clipData
        val uris = mutableListOf<Uri>()
            .also { f ->
                if (data != null) f.add(data) else clipData?.run {
                    repeat(itemCount) { f.add(getItemAt(it).uri) }
                }
            }
        // No uris at all is reported as failure rather than as an empty success.
        if (uris.isEmpty())return callHandler?.invoke(false,null) ?: Unit
        val fileDatas = mutableListOf<FileData>()
        uris.forEach {
            // Each uri is queried on its own; when the query returns null, that uri is silently
            // left out of the result.
            ContextHolder.get().contentResolver.query(
                it,
                arrayOf(
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.Video.Media.DURATION
                ),
                null, null, null
            )?.use { cursor ->
                cursor.moveToFirst()
                val mimeType = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                    .takeIf { it != -1 }
                    ?.let { cursor.getString(it) }
                    ?: "*/*"

                val size = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)
                    .takeIf { it != -1 }
                    ?.let { cursor.getLong(it) }
                    ?: 0L

                val duration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION).takeIf { it != -1 }
                    ?.let { cursor.getLong(it) }
                    ?: 0L

                // When the mime type has no known extension, the last path segment after its final
                // dot is used, lowercased. For example, ".../Report.PDF" gives "pdf", and a
                // segment with no dot gives "".
                fileDatas.add(
                    FileData(
                        uri = it,
                        mimeType = mimeType,
                        size = size,
                        duration = duration,
                        flag = flag,
                        projectId = projectId
                    )
                        .createName(
                            MimeType.getFileExtension(mimeType) ?: it.lastPathSegment?.substringAfterLast(
                                '.',
                                ""
                            )?.lowercase(Locale.ROOT) ?: ""
                        )
                )
                // DISPLAY_NAME overwrites the name createName set. Without that column, the name
                // is derived from the entry's objectName through FileUploadHelper.
                fileDatas.last().name =
                    cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        .takeIf { it != -1 }
                        ?.let { cursor.getString(it) }
                        ?: with(FileUploadHelper) { fileDatas.last().objectName.fileName() }
            }
        }
        // Success means at least one uri produced a FileData.
        callHandler?.invoke(fileDatas.isNotEmpty(),fileDatas)
    }


    /**
     * The provider's stream is copied into a new temp file named with the given suffix. The result
     * is null when openInputStream returns null, and a missing uri target throws.
     */
    @Throws(FileNotFoundException::class)
    internal fun copyUri2Cache(uri: Uri, suffix: String): File? {
        return ContextHolder.get().contentResolver.openInputStream(uri)?.use {
            CacheFileUtils.getTempFile(".${suffix}").also { cacheFile ->
                FileIOUtils.writeFileFromIS(cacheFile.absolutePath, it)
            }
        }
    }

    /**
     * Reports the absolute path of a captured photo, or "" on failure. When there is no top
     * activity at all, it returns without calling callback.
     */
    suspend fun cameraImage(callback: (String) -> Unit) {
        val topActivity = LifecycleManager.topActivity
        if (!topActivity.isPresent) {
            return
        }
        val activity = topActivity.get() as? ComponentActivity ?: run {
            Logger.d("error")
            callback("")
            return
        }
        if (!PermissionManager.coRequestAllPermissions(
                activity,
                "请授予相机权限，以便正常使用相机功能",
                *arrayOf(Manifest.permission.CAMERA)
            )
        ) {
            Utils.showMsg("未获取到相机权限")
            callback.invoke("")
            return
        }
        // The camera app writes straight into this temp file through EXTRA_OUTPUT; the write-grant
        // flag lets it write to outImageUri.
        val outImage = CacheFileUtils.getTempFile(".jpg")
        val outImageUri = outImage.toUri()
        val intent = Intent().apply {
            action = MediaStore.ACTION_IMAGE_CAPTURE
            putExtra(MediaStore.EXTRA_OUTPUT, outImageUri)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // Launch failures, such as no camera app being installed, are caught here and shown as a
        // message rather than thrown.
        val result = runCatching {
            activity.startActivityResult(intent)
        }.onFailure {
            it.printStackTrace()
            Utils.showMsg("调用相机失败")
        }
        // Success is judged only by a non-empty output file, not by the activity's result code.
        if (result.isFailure || !outImage.exists() || outImage.length() <= 0) {
            return callback.invoke("")
        }
        callback.invoke(outImage.absolutePath)
    }

    /**
     * Reads count, type (stored as flag), action, cameraType and projectId from a JSONObject
     * argument. Anything missing, or a non-JSONObject argument, keeps the defaults shown.
     */
    suspend fun chooseFile(
        args: Any?,
        callHandler: (suspend (Boolean, List<FileData>?) -> Unit)? = null
    ) {
        // chooseMode stays at ofAll, so album picks through this path always include both images
        // and videos.
        var chooseMode = SelectMimeType.ofAll()
        var count = 1
        var flag = "PreLoan"
        var action = ActionTag.ACTION_FILE
        var cameraType = "BACK"
        var projectId: String = ""
        (args as? JSONObject)?.also {
            count = it.getJsonValue("count") { json, name -> json.getInt(name) } ?: 1
            flag = it.getJsonValue("type") { json, name -> json.getString(name) } ?: "PreLoan"
            action = it.getJsonValue("action") { json, name -> json.getString(name) } ?: ActionTag.ACTION_FILE
            cameraType = it.getJsonValue("cameraType") { json, name -> json.getString(name) } ?: "BACK"
            projectId = it.getJsonValue("projectId") { json, name -> json.getString(name) } ?: ""
        }

        // Runs only when the top activity is a FragmentActivity.
        withTopActivity {
            when (action) {
                ActionTag.ACTION_CAMERA ->
                    chooseByCamera(it, flag, cameraType, projectId, callHandler)

                ActionTag.ACTION_ALBUM ->
                    chooseAlbum(it, chooseMode, count, flag, projectId, callHandler)

                else -> chooseFileBySys(
                    it,
                    count,
                    flag = flag,
                    projectId = projectId,
                    callHandler = callHandler
                )
            }
        }
    }


    /**
     * 选择工地拍摄类型
     */
    suspend fun chooseWorkMarkerFile(
        args: Any?,
        callHandler: (suspend (Boolean, List<FileData>?) -> Unit)? = null
    ) {
        // Defaults favour the front camera with the camera action. The watermark fields default to
        // empty text and marker 1.
        var workMarker = 1
        var workMarkerText = ""
        var locationDesc = ""
        var flag = "PreLoan"
        var action = ActionTag.ACTION_CAMERA
        var cameraType = "FRONT"
        var tipTxt = ""
        var projectId: String = ""
        (args as? JSONObject)?.also {
            workMarkerText = it.getJsonValue("workMarkerText") { json, name -> json.getString(name) } ?: ""
            locationDesc = it.getJsonValue("locationDesc") { json, name -> json.getString(name) } ?: ""
            // The value is accepted as a number or a numeric string. For example, "3" gives 3 and
            // 2.7 gives 2. A non-numeric string yields null, which falls back to 1.
            workMarker = it.getJsonValue("workMarker") { json, name ->
                when (val value = json.opt(name)) {
                    is String -> value.toIntOrNull()
                    is Number -> value.toInt()
                    else -> 1
                }
            } ?: 1
            tipTxt = it.getJsonValue("tipTxt") { json, name -> json.getString(name) } ?: ""
            cameraType = it.getJsonValue("cameraType") { json, name -> json.getString(name) } ?: "FRONT"
            action = it.getJsonValue("action") { json, name -> json.getString(name) } ?: ActionTag.ACTION_CAMERA
            projectId = it.getJsonValue("projectId") { json, name -> json.getString(name) } ?: ""
            flag = it.getJsonValue("type") { json, name -> json.getString(name) } ?: "PreLoan"
        }

        withTopActivity {
            // "video" records with the watermark; the photo camera and any other action go through
            // chooseWorkMarkerFileAction, which watermarks the photo and refuses an unknown action.
            when (action) {
                ActionTag.ACTION_VIDEO -> videoByCamera(
                    it,
                    flag,
                    cameraType,
                    workMarker,
                    workMarkerText,
                    locationDesc,
                    tipTxt,
                    projectId,
                    callHandler
                )

                else -> it.chooseWorkMarkerFileAction(action, flag, cameraType, workMarker, workMarkerText, locationDesc, tipTxt, projectId, callHandler)
            }
        }
    }


    // 录制视频，结果以 FileData 回调
    suspend fun videoByCamera(
        activity: FragmentActivity,
        flag: String,
        cameraType: String,
        workMarker: Int,
        workMarkerText: String,
        locationDesc: String,
        tipTxt: String,
        projectId: String,
        callHandler: (suspend (isSuccess: Boolean, List<FileData>?) -> Unit)? = null
    ) {
        // The gate here is requestAllMediaPermission; refusal reports (false, null) without
        // opening the video screen.
        if (!activity.requestAllMediaPermission()) {
            Utils.showMsgWithUiThread("未获取到相机权限")
            callHandler?.invoke(false, null)
        } else {
            // Each watermark field plus flag and projectId travels to VideoActivity as an intent
            // extra.
            val result = Router.on(VideoActivity::class)
                .with("cameraType", cameraType)
                .with("workMarker", workMarker)
                .with("workMarkerText", workMarkerText)
                .with("locationDesc", locationDesc)
                .with("tipTxt", tipTxt)
                .with("flag", flag)
                .with("projectId", projectId)
                .coStartForResult(activity)
            // The recording screen is still awaited even when no handler is given.
            if (callHandler == null) {
                return
            }
            if (!result.isSuccess) {
                Utils.showMsg("")
                return callHandler.invoke(false, null)
            }

            // The result is read the same way as in chooseByCamera: the typed getParcelable on API
            // 33 and above, the untyped call below it.
            val fileData = result.getOrNull()?.extras?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("result", FileData::class.java)
                } else {
                    it.getParcelable<FileData>("result")
                }
            }
            if (fileData == null) {
                Utils.showMsg("拍摄失败")
                return callHandler.invoke(false, null)
            }
            // As with the photo camera, the caller's flag and projectId override the values
            // returned by the recording screen.
            fileData.flag = flag
            fileData.projectId = projectId
            callHandler.invoke(true, mutableListOf(fileData))
        }
    }


}
