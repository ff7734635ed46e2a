/*
 * Turns ids of any decoded type into text; numbers lose their fraction, so 12.0 becomes 12.
 */
package com.syromex.buyer.data.remote

fun Any?.asIdText(): String = when (this) {
    null -> ""
    is Number -> toLong().toString()
    is String -> this
    else -> toString()
}
