package com.syromex.buyer.data.repository

data class ShowLink(
    val name: String,
    val url: String,
)
