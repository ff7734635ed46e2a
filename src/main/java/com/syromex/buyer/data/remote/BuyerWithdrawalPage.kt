/*
 * One page of withdrawals plus a total count, both nullable.
 */
package com.syromex.buyer.data.remote

data class BuyerWithdrawalPage(val data: List<BuyerWithdrawalDto>? = null, val total: Int? = null)
