/*
 * Lists the pages that can be shown after a payment return.
 */
package com.syromex.buyer.data.session

/** 支付跳转返回后展示的页面 */
enum class PayReturnTarget {
    RESULT,
    HOME,
    ORDERS,
    WALLET,
}
