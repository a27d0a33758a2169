/*
 * Describes one file, by local path or content uri, with its MIME type, size, object name and
 * category. It can open a stream and report image, video and existence state. Only path, uri,
 * mimeType, size, objectName, name and flag go through the Parcel. key, duration and projectId
 * come back with their defaults.
 */
package com.evmedex.im.helper

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.core.net.UriCompat
import com.fenlenor.extensions.fileSuffix
import com.fenlenor.extensions.isExists
import com.fenlenor.util.ContextHolder
import com.evmedex.im.model.MimeType
import java.io.File
import java.io.IOException
import java.io.InputStream

data class FileData(
    /** 文件路径 **/
    var path: String = "",
    /** 文件uri **/
    var uri: Uri? = null,
    /** 文件mimeType **/
    var mimeType: String = "",
    /** 文件大小 **/
    var size: Long = 0,
    /** 生成的对象名称 **/
    var objectName: String = "",
    /** 文件名称 **/
    var name: String = "",
    /** 文件分类 **/
    var flag: String = "PreLoan",
    /** 文件key **/
    var key: String = "",
    /** 视频时长 **/
    var duration: Long = 0,
    /** 分类下的projectId **/
    var projectId: String = ""
) : Parcelable {
    /**
     * Reads fields in the same order writeToParcel writes them. The null strings become "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readParcelable(Uri::class.java.classLoader),
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: ""
    )

    /**
     * Uses the current flag and projectId, so set those before calling.
     */
    fun createName(fileSuffix: String?) =
        apply { objectName = createRandomFileName(fileSuffix, flag, projectId) }

    /**
     * 根据path更新size
     *
     * @return FileData
     */
    fun setSizeWithPath() = apply {
        val file = File(path)
        if (file.isExists()) size = file.length()
    }

    /**
     * e.g. with key "" and a null uri, the key is the path.
     */
    val fileKey get() = key.ifEmpty { uri?.let { UriCompat.toSafeString(it) } ?: path }

    /**
     * && binds before ||, so an existing uri counts even when the path is empty or missing.
     */
    fun isFileExists() = path.length > 0 && path.isExists() || uri?.isExists() == true

    /**
     * Either the MIME prefix or the path's suffix is enough. isVideo checks only the suffix.
     */
    fun isImage() = mimeType.startsWith("image/") ||
            Regex("^(jpg|jpeg|png|gif|bmp|webp)$", RegexOption.IGNORE_CASE).matches(path.fileSuffix())

    fun isVideo() =
        Regex("^(mp4|avi|mov|wmv|flv|mkv)$", RegexOption.IGNORE_CASE).matches(path.fileSuffix())

    fun isPath() = path.length > 0 && File(path).isExists()

    fun isUri() = uri?.isExists() == true

    /**
     * A new stream over the content: the path's file, else the uri's.
     */
    val inputStream: InputStream
        get() = if (isPath()) File(path).inputStream() else ContextHolder.get().contentResolver.openInputStream(uri!!)!!

    @Throws(IOException::class)
    fun getVideoDuration(): Long {
        // The stored duration is returned only when the MIME type is a video type and the value is
        // positive. Otherwise the getVideoDuration(FileData) overload is called.
        if (with(MimeType) { mimeType.isVideo() } && duration > 0) return duration
        return getVideoDuration(this)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(path)
        parcel.writeParcelable(uri, flags)
        parcel.writeString(mimeType)
        parcel.writeLong(size)
        parcel.writeString(objectName)
        parcel.writeString(name)
        parcel.writeString(flag)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR, the field Parcelable looks up when rebuilding instances.
     */
    companion object CREATOR : Parcelable.Creator<FileData> {
        override fun createFromParcel(parcel: Parcel): FileData {
            return FileData(parcel)
        }

        override fun newArray(size: Int): Array<FileData?> {
            return arrayOfNulls(size)
        }
    }
}
