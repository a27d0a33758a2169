package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

/**
 * 微信登录返回数据
 */
@JsonClass(generateAdapter = true)
data class WxLoginData(
    val id: String?,
    val accessToken: String?,
    val refreshToken: String?,
    val userMark: String?,
    val userVO: UserVOData? = null,
    val tenant: TenantData? = null,
    val phone: String?
)
