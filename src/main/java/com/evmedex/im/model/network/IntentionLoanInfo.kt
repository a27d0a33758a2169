/*
 * Holds one loan intention's agencies, loan amount and order-sending fee; every field is required.
 */
package com.evmedex.im.model.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IntentionLoanInfo(
    val loanAgency: String,//贷款机构
    val intoAgency: String,//介入机构
    val loanMoney: Double,//借款金额
    val sendFinanceCharge: Double//送单费
)
