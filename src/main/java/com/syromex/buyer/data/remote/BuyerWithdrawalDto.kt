/*
 * Withdrawal record whose amounts are formatted as HKD text and whose status code maps to a
 * display label.
 */
package com.syromex.buyer.data.remote

/** 买家提现记录。 */
data class BuyerWithdrawalDto(
    val id: Any? = null,
    val amount: Any? = null,
    val feeAmount: Any? = null,
    val actualAmount: Any? = null,
    val status: String? = null,
    val createdAt: String? = null,
    val bankName: String? = null,
    val accountNumber: String? = null,
) {
    val amountText: String get() = ProfileMoney.formatHkd(amount)
    val actualText: String get() = ProfileMoney.formatHkd(actualAmount)
    /**
     * Codes match exactly and case-sensitively; an unknown non-blank code shows as-is, and a null
     * or blank one shows 處理中.
     */
    val statusText: String get() = when (status) {
        "pending" -> "待審核"
        "success" -> "已完成"
        "failed" -> "失敗"
        "processing" -> "待打款"
        "cancelled" -> "已拒絕"
        else -> status?.takeIf(String::isNotBlank) ?: "處理中"
    }
}
