/*
 * Maps an Android Uri to a filesystem path string, returning an empty string whenever no path is
 * found, and checks whether a Uri can be opened or has a scheme. realPath tries document Uris
 * first and picks a strategy by authority. It then falls back to querying the MediaStore DATA
 * column for other content Uris, or takes the path of file Uris.
 */
package com.fenlenor.extensions

import android.content.ContentUris
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.fenlenor.util.ContextHolder
import java.util.Locale

val Uri.isExternalStorageDocument: Boolean
    get() = authority == "com.android.externalstorage.documents"

val Uri.isDownloadsDocument: Boolean
    get() = authority == "com.android.providers.downloads.documents"

val Uri.isMediaDocument: Boolean
    get() = authority == "com.android.providers.media.documents"

val Uri.realPath: String
    get() {
        val application = ContextHolder.get()
        // Reads the DATA column of the first row the query returns; a null cursor or an empty
        // result gives an empty string. The cursor is closed by use.
        fun getDataColumn(
            uri: Uri, selection: String?, selectionArgs: Array<String>?
        ): String =
            application.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    cursor.getString(index)
                } else {
                    ""
                }
            } ?: ""

        return when {
            DocumentsContract.isDocumentUri(application, this) -> {
                val docId = DocumentsContract.getDocumentId(this)
                when {
                    isExternalStorageDocument -> {
                        // Example: the id "primary:Music/a.mp3" resolves to the external storage
                        // directory plus "/Music/a.mp3"; ids on any other volume give an empty
                        // string.
                        val split = docId.split(":")
                        val type = split[0]
                        when {
                            "primary" == type.lowercase(Locale.ROOT) -> "${Environment.getExternalStorageDirectory().absolutePath}/${split[1]}"
                            else -> ""
                        }
                    }
                    isDownloadsDocument -> {
                        // The document id is parsed as a number, so an id that is not a number
                        // gives "".
                        val contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"),
                            docId.toLongOrNull() ?: return ""
                        )
                        getDataColumn(contentUri, null, null)
                    }
                    isMediaDocument -> {
                        // Example: "image:42" queries the images table with _id = 42. Types other
                        // than image, video and audio give "".
                        val split = docId.split(":")
                        val type = split[0]
                        val contentUri: Uri? = when (type.lowercase(Locale.ROOT)) {
                            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            else -> return ""
                        }
                        // Never null here, because the else branch returns.
                        getDataColumn(contentUri!!, "_id=?", arrayOf(split[1]))
                    }
                    else -> ""
                }
            }
            "content" == scheme?.lowercase() -> {
                // Plain content Uris are queried directly for their DATA column.
                getDataColumn(this, null, null)
            }
            "file" == scheme?.lowercase() -> path ?: ""
            else -> ""
        }
    }

/**
 * Opens the Uri for reading. A null descriptor or any exception counts as not existing, and a
 * descriptor that does open is closed again by use.
 */
fun Uri.isExists() =
    runCatching { ContextHolder.get().contentResolver.openAssetFileDescriptor(this, "r")?.use { true } ?: false }.getOrDefault(false)

/**
 * A relative Uri such as "a/b" has no scheme and so fails this check.
 */
fun Uri.checkScheme() = !scheme.isNullOrEmpty()
