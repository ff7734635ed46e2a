/*
 * Fixed set of buyer tabs, each with the label shown for it.
 */
package com.syromex.buyer.ui.navigation

enum class BuyerTab(val label: String) {
    HOME("首頁"),
    PRICE("popup"),
    ORDERS("訂單"),
    MESSAGES("訊息"),
    PROFILE("我的"),
}
