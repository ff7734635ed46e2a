package com.syromex.buyer.ui.update

import com.syromex.buyer.data.update.AppVersionManifest

/**
 * bytesTotal defaults to -1, below any real count, so check it is positive before computing
 * progress.
 */
data class AppUpdateUiState(
    val manifest: AppVersionManifest? = null,
    val downloading: Boolean = false,
    val bytesRead: Long = 0L,
    val bytesTotal: Long = -1L,
    val errorMessage: String? = null,
    val apkPath: String? = null,
    val waitingForPermission: Boolean = false,
)
