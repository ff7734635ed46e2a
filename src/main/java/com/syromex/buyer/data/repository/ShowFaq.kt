package com.syromex.buyer.data.repository

data class ShowFaq(
    val question: String,
    val answer: String,
)
