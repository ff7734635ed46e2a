/*
 * Single-field data class whose platformSupport flag is true unless the caller sets it.
 */
package com.syromex.buyer.data.remote

data class CreateConversationRequest(
    val platformSupport: Boolean = true,
)
