/*
 * One entry of an article's block list; only imageUrl may be null.
 */
package com.syromex.buyer.data.repository

data class NewsContentBlock(
    val type: String,
    val text: String,
    val imageUrl: String?,
    val caption: String,
)
