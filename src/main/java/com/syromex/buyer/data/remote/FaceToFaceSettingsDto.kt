/*
 * Meeting place, time window, notes and contact phone for a face-to-face handover.
 */
package com.syromex.buyer.data.remote

data class FaceToFaceSettingsDto(
    val address: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val description: String? = null,
    val phone: String? = null,
    val phoneCode: String? = null,
)
