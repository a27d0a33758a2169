package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

/**
 * OSS上传结果
 */
@JsonClass(generateAdapter = true)
data class OSSUploadData(
    val fileId: String?,
    val filename: String?,
    val fileSize: String?,
    val objectName: String?,
    val contentType: String?,
    val fileUrl: String?,
    val localFileUrl: String?,
    val tempFileUrl: String?,
    val actionResult: ActionResult?
)
