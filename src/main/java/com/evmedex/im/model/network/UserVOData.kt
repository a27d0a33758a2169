package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

/**
 * 用户实体
 */
@JsonClass(generateAdapter = true)
data class UserVOData(
    val id: String?,
    val phone: String?,
    val workCode: String?,
    val headImage: String?,
    val userName: String?,
    val equipment: String?,
    val companyName: String?,
    val platformCode: String?,
    val platformName: String?,
    val post: String?
)
