/*
 * Holds a user policy record as nullable strings: id, source, type, title, content, url and
 * version. The JsonClass annotation asks Moshi to generate an adapter for it.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserProtocolData(
        /**
         * id
         */
        val id: String?,
        /**
         * 来源
         */
        val source: String?,
        /**
         * 类型
         */
        val type: String?,
        /**
         * 政策内容
         */
        val policyContent: String?,
        /**
         * 政策标题
         */
        val policyTitle: String?,
        /**
         * URL
         */
        val url: String?,
        /**
         * 版本
         */
        val version: String?
)
