package com.syromex.buyer.data.repository

data class ShowTransport(
    val title: String,
    val content: String,
)
