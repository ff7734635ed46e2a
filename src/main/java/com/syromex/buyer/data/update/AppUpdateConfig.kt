/*
 * Fixed endpoints, the one accepted host and the minimum package size used to check update
 * manifests and downloads.
 */
package com.syromex.buyer.data.update

object AppUpdateConfig {
    const val VERSION_URL =
        "https://www.buyer-updates.example/p/android-version.php"

    const val DEFAULT_DOWNLOAD_URL =
        "https://www.buyer-updates.example/p/download-android.php"

    const val ALLOWED_HOST = "www.buyer-updates.example"

    // 安裝包的最小位元組數，小於此值視為異常
    const val MIN_APK_BYTES = 1_000_000L
}
