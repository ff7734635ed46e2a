package com.syromex.buyer.data.update

/** The version JSON as Gson reads it; absent fields stay null until toManifest applies the defaults. */
data class AppVersionPayload(
    val versionCode: Int? = null,
    val versionName: String? = null,
    val downloadUrl: String? = null,
    val notes: String? = null,
    val force: Boolean? = null,
) {
    fun toManifest(): AppVersionManifest =
        AppVersionManifest(
            versionCode = versionCode ?: 0,
            versionName = versionName.orEmpty(),
            downloadUrl = downloadUrl.orEmpty(),
            notes = notes.orEmpty(),
            force = force ?: false,
        )
}
