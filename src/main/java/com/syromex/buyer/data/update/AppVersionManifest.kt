/*
 * Update manifest with defaulted fields; a blank download URL falls back to the configured default
 * endpoint.
 */
package com.syromex.buyer.data.update

data class AppVersionManifest(
    val versionCode: Int = 0,
    val versionName: String = "",
    val downloadUrl: String = "",
    val notes: String = "",
    val force: Boolean = false,
) {
    fun resolvedDownloadUrl(): String =
        downloadUrl.trim().ifEmpty { AppUpdateConfig.DEFAULT_DOWNLOAD_URL }
}
