/*
 * Identifies a debtor customer by name, ID card number, phone and order number.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MainBorrowerInfo(
    val customerName: String,//债务人客户名称
    val idCardNo: String,//证件号码
    val tel: String,//联系电话
    val orderNumber: String//订单号
)
