/*
 * Defines the order-list tabs, each carrying the text shown for it.
 */
package com.syromex.buyer.ui.orders

enum class BuyerOrderTab(val label: String) {
    ALL("全部"),
    UNPAID("待付款"),
    ONGOING("進行中"),
    ENDED("已結束")
}
