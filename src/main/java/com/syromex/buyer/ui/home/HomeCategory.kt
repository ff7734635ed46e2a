/*
 * Holds a home category's display title and icon name.
 */
package com.syromex.buyer.ui.home

data class HomeCategory(
    val title: String,
    val iconName: String
)
