/*
 * Lists the four actions a home category can trigger.
 */
package com.syromex.buyer.ui.home

enum class HomeCategoryAction {
    CONCERTS,
    VENUES,
    REQUEST_TICKET,
    POPUP
}
