/*
 * PhoneAppStarter is a singleton that builds and launches system intents for photo and video
 * capture, gallery picking, image cropping, sharing, APK install, dialing and opening URLs. File
 * paths become URIs through fileToUri, which uses a mutable shared authority that defaults to the
 * package name. grantUriPermission then grants read or write access on the URI to every activity
 * that resolves the intent. The camera and video methods first request permissions through
 * PermissionManager, then await startActivityResult and map the result to success with Unit or the
 * picked Uri. Path and fragment overloads convert their arguments and delegate.
 */
package com.fenlenor.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.fenlenor.android.Callback
import com.fenlenor.android.helper.writeStoragePermissions
import com.fenlenor.android.StartActivityResult
import com.fenlenor.android.manager.PermissionManager
import com.fenlenor.android.startActivityResult
import com.fenlenor.router.Router
import java.io.File

/**
 * 常规手机App启动
 */
object PhoneAppStarter {
    /**
     * Shared by every method whose authority parameter defaults to this.authority. Default
     * arguments read it at call time, so a later setDefaultFileProviderAuthority changes the URIs
     * those calls build. On Android N and above it must name a FileProvider, because getUriForFile
     * throws IllegalArgumentException for an unknown authority or for a file outside that
     * provider's paths.
     */
    private var authority: String = ContextHolder.get().packageName

    /**
     * Built once on first use and reused by both coStartGallery overloads, so PhoneUtil.phoneSDK
     * is read only once. KitKat to P uses OPEN_DOCUMENT with CATEGORY_OPENABLE. Q and above uses
     * OPEN_DOCUMENT without that category. Older versions use GET_CONTENT.
     */
    private val galleryIntent : Intent by lazy {
        val intent = Intent()
        if (PhoneUtil.phoneSDK >= Build.VERSION_CODES.KITKAT) {
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            if (PhoneUtil.phoneSDK < Build.VERSION_CODES.Q)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
        } else intent.action = Intent.ACTION_GET_CONTENT
        AndroidXGalleryImgBlock.addIntentExtras(intent)
        intent
    }

    /**
     * Set default file provider authority
     */
    fun setDefaultFileProviderAuthority(authority: String) {
        // Only calls made after this that omit the authority argument are affected.
        PhoneAppStarter.authority = authority
    }

    internal fun fileToUri(ctx: Context, file: File, authority: String): Uri {
        return if (PhoneUtil.phoneSDK >= Build.VERSION_CODES.N)
            FileProvider.getUriForFile(ctx, authority, file)
        else
            Uri.fromFile(file)
    }

    internal fun fileToUri(ctx: Context, filePath: String, authority: String): Uri {
        val file = File(filePath)
        // Creates the parent directories so the camera or crop app can write the output file
        // there. The mkdirs result is ignored, and a bare file name has no parent, so nothing is
        // created for it.
        file.parentFile?.mkdirs()
        return fileToUri(ctx, file, authority)
    }

    /**
     * 给所有能处理该intent的应用授予uri的访问权限
     */
    internal fun grantUriPermission(
        activity: Activity,
        intent: Intent,
        uri: Uri,
        vararg flags: Int
    ) {
        if (PhoneUtil.phoneSDK >= Build.VERSION_CODES.N) {
            // The flags are ORed together, e.g. READ (1) or WRITE (2) gives 3. reduce throws on an
            // empty vararg, so at least one flag must be passed.
            intent.addFlags(flags.reduce{ a, b -> a or b } )
            // MATCH_ALL lists every activity that can take the intent, so whichever app the user
            // ends up in already holds the grant.
            val resInfoList = activity.packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_ALL)
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                activity.grantUriPermission(packageName, uri,flags.reduce{ a, b -> a or b })
            }
        }
    }

    //——————————————打开相机————————————————————————————————

    //这里会有权限和回调的返回值的检查
    suspend fun coStartCamera(activity: ComponentActivity, picUri: Uri): StartActivityResult<Unit> {
        // CAMERA, and below Android 13 WRITE_EXTERNAL_STORAGE, must be granted. Otherwise failure
        // is returned and the camera is never launched.
        if (!PermissionManager.coRequestAllPermissions(activity, "请授予相机和存储权限，以便正常使用拍照并保存功能",
                Manifest.permission.CAMERA,
                *writeStoragePermissions)) {
            // Returns before any intent is built, so a denied permission never opens the camera.
            return StartActivityResult.failure()
        }
        val intent = Intent()
        intent.action = MediaStore.ACTION_IMAGE_CAPTURE
        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri)
        // The grant must happen before launch, or the camera app cannot write into a FileProvider
        // URI.
        grantUriPermission(activity, intent, picUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The returned data is ignored. The photo is expected at picUri, so the result only
        // signals completion.
        return activity.startActivityResult(intent).map { StartActivityResult.success(Unit) }

    }

    /**
     * fileToUri creates the parent folders of picPath before the URI is built.
     */
    suspend fun coStartCamera(activity: ComponentActivity, picPath: String, authority: String = this.authority)
            :StartActivityResult<Unit> = coStartCamera(activity, fileToUri(activity, picPath, authority) )

    suspend fun coStartCamera(fragment: Fragment, picUri: Uri) :StartActivityResult<Unit>{
        // requireActivity throws if the fragment is not attached, and the cast throws
        // ClassCastException if the host is not a ComponentActivity.
        val activity = fragment.requireActivity() as ComponentActivity
        if (!PermissionManager.coRequestAllPermissions(activity, "请授予相机和存储权限，以便正常使用拍照并保存功能",
                Manifest.permission.CAMERA,
                *writeStoragePermissions)) {
            return StartActivityResult.failure()
        }
        val intent = Intent()
        intent.action = MediaStore.ACTION_IMAGE_CAPTURE
        intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri)
        grantUriPermission(fragment.requireActivity(), intent, picUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Launched through the fragment so the result comes back to it rather than to its host
        // activity.
        return fragment.startActivityResult(intent).map { StartActivityResult.success(Unit) }
    }

    suspend fun coStartCamera(fragment: Fragment, picPath: String, authority: String = this.authority)
            :StartActivityResult<Unit> = coStartCamera(fragment, fileToUri(fragment.requireActivity(), picPath, authority))

    /**
     * Builds the capture intent and grants read and write on the output URI to every matching
     * recorder app. EXTRA_VIDEO_QUALITY is 1 for high and 0 for low.
     */
    private fun createVideoIntent(activity: Activity, videoPath: String, highQuality: Boolean = true, authority: String = this.authority): Intent{
        val uri = fileToUri(activity, videoPath, authority)
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, if (highQuality) 1 else 0)
        grantUriPermission(activity, intent, uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return intent
    }

    suspend fun coStartVideo(activity: ComponentActivity, videoPath: String, highQuality: Boolean = true, authority: String = this.authority): StartActivityResult<Unit> {
        if (!PermissionManager.coRequestAllPermissions(activity, "请授予相机和存储权限，以便正常使用录像并保存功能",
                Manifest.permission.CAMERA,
                *writeStoragePermissions)) {
            return StartActivityResult.failure()
        }
        val intent = createVideoIntent(activity, videoPath, highQuality, authority)
        // As with photos, the video lands at videoPath and no data from the result is used.
        return activity.startActivityResult(intent).map { StartActivityResult.success(Unit) }
    }

    suspend fun coStartVideo(fragment: Fragment, videoPath: String, highQuality: Boolean = true, authority: String = this.authority): StartActivityResult<Unit> {
        // The permission request is made through the fragment, not its activity.
        if (!PermissionManager.coRequestAllPermissions(fragment, "请授予相机和存储权限，以便正常使用录像并保存功能",
                Manifest.permission.CAMERA,
                *writeStoragePermissions)) {
            return StartActivityResult.failure()
        }
        val activity = fragment.requireActivity()
        // The activity is needed for fileToUri and for the package query inside
        // grantUriPermission.
        val intent = createVideoIntent(activity, videoPath, highQuality, authority)
        return fragment.startActivityResult(intent).map { StartActivityResult.success(Unit) }
    }

    //打开相册，不需要检查权限，只需要返回值就好了
    suspend fun coStartGallery(activity: ComponentActivity): StartActivityResult<Uri> {
        // When the result carries no data, Uri.EMPTY is returned inside a success, so callers must
        // compare against Uri.EMPTY rather than null.
        return activity.startActivityResult(galleryIntent).map { intent -> StartActivityResult.success(intent.data ?: Uri.EMPTY) }
    }
    suspend fun coStartGallery(fragment: Fragment): StartActivityResult<Uri> {
        return fragment.startActivityResult(galleryIntent).map { intent -> StartActivityResult.success(intent.data ?: Uri.EMPTY) }
    }

    //————————————————————————裁剪图片————————————————————————————————————————————————
    //不需要检查权限，直接获得返回值就好了

    private fun createCropPicIntent(activity: Activity, inUri: Uri, outUri: Uri, aspectX: Int, aspectY: Int, outputX: Int, outputY: Int) : Intent{
        // The extras below are plain string keys set on this action. Cropping is not preceded by a
        // permission request.
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(inUri, "image/*")
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri)
        intent.putExtra("crop", "true")
        //裁剪框的宽高比例
        intent.putExtra("aspectX", aspectX)
        intent.putExtra("aspectY", aspectY)
        //输出到outUri的图片的尺寸
        intent.putExtra("outputX", outputX)
        intent.putExtra("outputY", outputY)
        //不通过intent返回图片数据，图片输出到outUri
        intent.putExtra("return-data", false)
        // Only this statement ends with a semicolon, which Kotlin ignores.
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("scale", true)
        // CompressFormat.JPEG.toString() yields the enum name "JPEG".
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        // The input only needs read access. Flags accumulate on the intent, so after both grants
        // it carries read or write (3).
        grantUriPermission(activity, intent, inUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        grantUriPermission(activity, intent, outUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return intent
    }
    suspend fun coStartCropPic(activity: ComponentActivity, inUri: Uri, outUri: Uri, aspectX: Int, aspectY: Int, outputX: Int, outputY: Int): StartActivityResult<Unit> {
        val intent = createCropPicIntent(activity, inUri,outUri,aspectX,aspectY,outputX,outputY)
        return activity.startActivityResult(intent).map { StartActivityResult.success(Unit) }
    }

    /**
     * Square crop: aspectX and aspectY both set to 1.
     */
    suspend fun coStartCropPic(activity: ComponentActivity, inUri: Uri, outUri: Uri, outputX: Int, outputY: Int)
    = coStartCropPic(activity, inUri,outUri, 1,1,outputX,outputY)

    suspend fun coStartCropPic(activity: ComponentActivity, inPicPath: String, outPicPath: String, aspectX: Int, aspectY: Int, outputX: Int, outputY: Int, authority: String = this.authority): StartActivityResult<Unit> {
        // Both paths go through fileToUri, so parent folders are created for the input path as
        // well as the output path.
        val inUri = fileToUri(activity, inPicPath, authority)
        val outUri = fileToUri(activity, outPicPath, authority)
        return coStartCropPic(activity, inUri,outUri,aspectX,aspectY,outputX,outputY)
    }

    /**
     * A trailing comma after the last parameter is allowed in Kotlin.
     */
    suspend fun coStartCropPic(activity: ComponentActivity, inPicPath: String, outPicPath: String, outputX: Int, outputY: Int, authority: String = this.authority,)
    = coStartCropPic(activity,inPicPath,outPicPath,1,1,outputX,outputY,authority)

    //——————————分享—————————————————————————————————————————————————

    //分享文件--文本
    fun shareText(activity: Activity, activityTitle: String, msgTitle: String, message: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        // The chooser shows activityTitle and lets the user pick the target app each time.
        activity.startActivity(Intent.createChooser(intent, activityTitle))
    }
    //分享文件--图片
    fun sharePicture(activity: Activity, activityTitle: String, msgTitle: String, imgPath: String, authority: String = this.authority ) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle)
        val imageUri = fileToUri(activity, imgPath, authority)
        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
        grantUriPermission(activity, intent, imageUri,Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, activityTitle))
    }

    //————————安装APK————————————————————————————————————————————————————————
    private fun installAPKWithPermission(activity: ComponentActivity, installBody: () -> Unit) {
        // Android O and above need the per-app install-unknown-sources permission.
        // canRequestPackageInstalls reports whether it is already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (activity.packageManager.canRequestPackageInstalls()) {
                installBody()
            } else {
                // The rationale text is empty here. installBody is passed to
                // InstallApkPermissionCallback instead of being run directly.
                PermissionManager.requestAllPermissions(
                    activity, "",
                    Manifest.permission.REQUEST_INSTALL_PACKAGES,
                    callback = InstallApkPermissionCallback(installBody, activity)
                )
            }
        } else {
            // Below O no runtime check exists, so the install starts at once.
            installBody()
        }
    }

    fun installAPK(activity: ComponentActivity, filePath: String, authority: String= this.authority) {
        installAPKWithPermission(activity) {
            val uri = fileToUri(activity, filePath, authority)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK starts the package installer in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            grantUriPermission(activity, intent, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        }
    }

    fun installAPK(activity: ComponentActivity, uri: Uri, authority: String= this.authority) {
        installAPKWithPermission(activity) {
            val intent = Intent(Intent.ACTION_VIEW)
            // The given uri is used as is, with no path conversion.
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            grantUriPermission(activity, intent, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        }
    }

    //——————拨打电话————————————————————————————————————————————————

    fun callPhone(activity: ComponentActivity, phoneNum: String,noGrantCallback: () -> Unit = {}) {
        // A blank number returns silently, and noGrantCallback is not called.
        if (phoneNum.isBlank()) {
            return
        }
        PermissionManager.requestAllPermissions(activity,
            "请授予拨号权限，以便正常使用拨打电话功能",
            Manifest.permission.CALL_PHONE,
            callback = Callback {
                // it is the permission result. ACTION_CALL dials immediately and needs CALL_PHONE,
                // while a refusal is reported only through noGrantCallback.
                if (it) {
                    val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNum"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent)
                } else {
                    noGrantCallback()
                }
            })
    }

    fun callPhoneUI(activity: Activity, phoneNum:String) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no permission is
        // requested and the number is not checked for blankness.
        Router.on(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNum"))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).start(activity)
    }

    //————————打开网址链接————————————————————————————————————————————————————

    fun webBrowser(context: Context, url: String) {
        // Uri.parse does not validate the string, so a malformed url is still passed to Router as
        // a VIEW intent.
        val uri = Uri.parse(url)
        Router.on(Intent(Intent.ACTION_VIEW, uri)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).start(context)
    }
}
