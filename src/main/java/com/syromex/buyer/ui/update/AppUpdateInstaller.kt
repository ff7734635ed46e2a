/*
 * Hands a downloaded APK to the system package installer: canInstallPackages reports whether this
 * app may request installs, openInstallPermissionSettings opens the setting that grants it, and
 * launch starts the installer; the object keeps no state.
 */
package com.syromex.buyer.ui.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File

object AppUpdateInstaller {
    fun canInstallPackages(context: Context): Boolean {
        return context.packageManager.canRequestPackageInstalls()
    }

    fun openInstallPermissionSettings(context: Context) {
        // The package: URI opens the settings screen on this app's entry; NEW_TASK is needed when
        // context is not an Activity.
        val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(settingsIntent)
    }

    fun launch(context: Context, apkFile: File) {
        // The authority must match a FileProvider declared as packageName plus .fileprovider, and
        // apkFile must lie in its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Without this grant the installer cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            // Rethrows the same type with a user-facing message.
            throw ActivityNotFoundException("無法開啟系統安裝程式")
        }
    }
}
