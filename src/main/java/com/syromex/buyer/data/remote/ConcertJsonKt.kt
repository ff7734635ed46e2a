@file:JvmName("ConcertJsonKt")

package com.syromex.buyer.data.remote

/**
 * Numbers keep their toString form. Other values are trimmed, and null becomes an empty string.
 */
fun Any?.toPlainText(): String = when (this) {
    null -> ""
    is Number -> this.toString()
    else -> this.toString().trim()
}
