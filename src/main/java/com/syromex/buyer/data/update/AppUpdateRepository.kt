/*
 * Checks for app updates and downloads them through one shared OkHttp client that follows
 * redirects. fetchLatest requests a JSON manifest and parses it, returning null instead of
 * throwing when the HTTP status, final host, JSON, version or download URL is rejected. download
 * takes a resolved URL and streams it into a partial file under the cache directory, reporting
 * progress as it goes. It then checks the size and ZIP header and moves the file to a fixed name.
 * Both calls run on the IO dispatcher and check the final host again after redirects, because the
 * requested URL alone does not show where the response came from.
 */
package com.syromex.buyer.data.update

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class AppUpdateRepository(context: Context) {

    private val appContext = context.applicationContext
    private val gson = Gson()
    /**
     * The long read timeout fits large package bodies, and because redirects are followed the
     * final request host is compared again after each call.
     */
    private val client =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

    fun currentVersionCode(): Int {
        // Reads this app's installed version code, which goes into the User-Agent header of both
        // requests.
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        return packageInfo.versionCodeOf()
    }

    suspend fun fetchLatest(): AppVersionManifest? =
        withContext(Dispatchers.IO) {
            val versionCode = currentVersionCode()
            val request =
                Request.Builder()
                    .url(AppUpdateConfig.VERSION_URL)
                    .header("Cache-Control", "no-cache")
                    .header("User-Agent", "BuyerApp/$versionCode")
                    .get()
                    .build()
            // A non-2xx status, a final host other than ALLOWED_HOST, unparsable JSON, a
            // non-positive version code or an unaccepted download URL each yield null here.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                if (response.request.url.host != AppUpdateConfig.ALLOWED_HOST) return@withContext null
                // A missing body becomes an empty string; Gson gives null for it, and the elvis
                // below then returns null.
                val body = response.body?.string().orEmpty()
                val payload =
                    runCatching { gson.fromJson(body, AppVersionPayload::class.java) }
                        .getOrNull()
                        ?: return@withContext null
                val manifest = payload.toManifest()
                if (manifest.versionCode <= 0) return@withContext null
                val downloadUrl = manifest.resolvedDownloadUrl()
                if (!isTrustedDownloadUrl(downloadUrl)) return@withContext null
                // Notes are trimmed and then capped, so 620 characters of notes keep only the
                // first 500.
                manifest.copy(
                    notes = manifest.notes.trim().take(MAX_NOTES_LENGTH),
                )
            }
        }

    suspend fun download(
        downloadUrl: String,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): File =
        withContext(Dispatchers.IO) {
            // Checked before any request, so a rejected URL never opens a connection.
            if (!isTrustedDownloadUrl(downloadUrl)) {
                throw AppUpdateException("下載地址不可用")
            }
            val versionCode = currentVersionCode()
            val request =
                Request.Builder()
                    .url(downloadUrl)
                    .header("User-Agent", "BuyerApp/$versionCode")
                    .get()
                    .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw AppUpdateException("下載失敗，請稍後再試")
                }
                // Redirects may have moved the request, so the host that finally answered is
                // checked as well.
                if (response.request.url.host != AppUpdateConfig.ALLOWED_HOST) {
                    throw AppUpdateException("下載地址不可用")
                }
                val body = response.body ?: throw AppUpdateException("下載失敗，請稍後再試")
                // contentLength is -1 when unknown, so this only rejects a declared length from 1
                // to MIN_APK_BYTES minus 1; a declared 400000 fails here, while -1 is left to the
                // check after the download.
                val total = body.contentLength()
                if (total in 1 until AppUpdateConfig.MIN_APK_BYTES) {
                    throw AppUpdateException("安裝套件異常，請重新下載")
                }
                val updateDir = File(appContext.cacheDir, "updates").apply { mkdirs() }
                val temp = File(updateDir, "app-update.apk.part")
                val output = File(updateDir, "app-update.apk")
                // A partial file left from an earlier attempt is removed so that writing starts
                // from scratch.
                if (temp.exists()) temp.delete()
                try {
                    body.byteStream().use { input ->
                        temp.outputStream().use { out ->
                            val buffer = ByteArray(16 * 1024)
                            var downloaded = 0L
                            while (true) {
                                // Checked once per 16 KiB chunk, so cancellation throws here and
                                // the catch below deletes the partial file.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                out.write(buffer, 0, read)
                                downloaded += read
                                // total is passed through unchanged and may be -1 when the server
                                // sent no length.
                                onProgress(downloaded, total)
                            }
                            // Forces the written bytes to storage before the size and header
                            // checks and the rename.
                            out.fd.sync()
                        }
                    }
                } catch (e: Exception) {
                    // 下載中斷時移除未完成的暫存檔
                    temp.delete()
                    throw e
                }
                // Checks the bytes actually written, which covers servers that declared no length.
                if (temp.length() < AppUpdateConfig.MIN_APK_BYTES || !temp.isZip()) {
                    temp.delete()
                    throw AppUpdateException("安裝套件異常，請重新下載")
                }
                // If an older package cannot be removed, it blocks the replacement, so the new
                // file is discarded.
                if (output.exists() && !output.delete()) {
                    temp.delete()
                    throw AppUpdateException("無法保存安裝包")
                }
                // When renameTo returns false, an overwriting copy followed by deleting the part
                // file is the fallback.
                if (!temp.renameTo(output)) {
                    temp.copyTo(output, overwrite = true)
                    temp.delete()
                }
                output
            }
        }

    /**
     * Accepts only https URLs on ALLOWED_HOST whose encoded path begins with /p/; an http URL, a
     * /x/ path or an unparsable string all return false.
     */
    private fun isTrustedDownloadUrl(url: String): Boolean {
        val http = url.toHttpUrlOrNull() ?: return false
        return http.scheme == "https" &&
            http.host == AppUpdateConfig.ALLOWED_HOST &&
            http.encodedPath.startsWith("/p/")
    }

    // ZIP（APK）檔頭以 "PK" 開始
    private fun File.isZip(): Boolean =
        inputStream().use { input ->
            val header = ByteArray(4)
            // If the first read returns fewer than four bytes, the file counts as not a ZIP.
            val read = input.read(header)
            read == 4 &&
                header[0] == 0x50.toByte() &&
                header[1] == 0x4B.toByte()
        }

    private fun PackageInfo.versionCodeOf(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the long version code is narrowed to Int; older releases read the
            // deprecated field.
            longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            versionCode
        }

    private companion object {
        /**
         * Upper bound on the note length kept in a returned manifest.
         */
        const val MAX_NOTES_LENGTH = 500
    }
}
