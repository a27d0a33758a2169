/*
 * Holds tenant fields as nullable strings, and Moshi generates its JSON adapter. No property has a
 * default, so a JSON key that is missing becomes null instead of an error.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TenantData(
        /**
         * 部门ID
         */
        val deptId: String?,
        /**
         * 部门名称
         */
        val deptName: String?,
        /**
         * 法人ID
         */
        val companyId: String?,
        /**
         * 法人名称
         */
        val companyName: String?,
        /**
         * 平台code
         */
        val platformCode: String?,
        /**
         * 项目tenantId
         */
        val tenantId: String?,
        /**
         * 资金方ID
         */
        val loanHwSourceId: String?,
        /**
         * 项目名称
         */
        val tenantName: String?,
        /**
         * 项目类型
         */
        val tenantType: String?
)
