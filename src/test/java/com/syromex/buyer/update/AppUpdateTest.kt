/*
 * Tests the in-app update in two ways. AppUpdateJobsTest launches MainActivity and follows a newer
 * manifest through the dialog, the download into the cache, the unknown-sources settings page and
 * the install intent that fires on return. AppUpdateRulesTest calls AppUpdateViewModel directly to
 * check the version comparison, the 60 s throttle, dismissal versus a forced update, cancelling
 * and a deleted file. Both use the file's helpers: app, idle, which moves the main looper's clock
 * while polling, and allowInstalls, which sets what Robolectric's package manager answers for
 * install permission.
 */
package com.syromex.buyer.update

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.BuyerApplication
import com.syromex.buyer.MainActivity
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.testing.setLatestVersion
import com.syromex.buyer.ui.update.AppUpdateViewModel
import com.syromex.stubs.StandIn
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so each use reads the application context afresh instead of holding one instance.
 */
private val app get() = ApplicationProvider.getApplicationContext<BuyerApplication>()

/** Waits with the main looper's clock moving on (the splash runs on a delay). */
private fun idle(cond: () -> Boolean) {
    // Each try moves the main looper's clock by 50 ms and sleeps 10 ms for background threads, so
    // 1500 tries cover up to 75 s of looper time.
    repeat(1500) { if (cond()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
    throw AssertionError("condition not met")
}

/**
 * This sets what canRequestPackageInstalls returns, which decides whether installing goes through
 * the settings page.
 */
private fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

/** The update check, dialog, download and install, against the stand-in's manifest and APK. */
@RunWith(AndroidJUnit4::class)
class AppUpdateJobsTest {
    @get:Rule(order = 0) val stubs = StandInRule()
    // Order 1 runs after the server reset, so the update check the app makes at start already sees
    // the version set in the test.
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitText(text: String, substring: Boolean = false) = idle { has(text, substring) }

    @Test
    fun newerVersionAtStartDownloadsAsksForInstallPermissionAndInstallsOnReturn() {
        // 12 is above the app's versionCode 11, so the dialog appears.
        StandIn.setLatestVersion(12, notes = "修正購票流程")
        // Installs are denied first, so the tap on install leads to the permission prompt.
        allowInstalls(false)
        waitText("首頁")
        waitText("發現新版本 1.0.12")
        assertTrue(has("修正購票流程") && has("稍後"))
        rule.onNodeWithText("立即更新").performClick()
        waitText("立即安裝")
        // The download is written to cacheDir/updates/app-update.apk, and the server's APK is over
        // 1 MB.
        assertTrue(File(app.cacheDir, "updates/app-update.apk").length() > 1_000_000)
        rule.onNodeWithText("立即安裝").performClick()
        waitText("請允許安裝未知來源應用後返回")
        rule.onNodeWithText("前往設定").performClick()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings intent targets this app's package only.
        assertEquals("package:com.syromex.buyer", settings.dataString)
        // Back from the settings with the permission granted: the install starts by itself.
        allowInstalls(true)
        // STARTED then RESUMED acts out the return from settings; the resume, with installs now
        // allowed, sets off the install without another tap.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        idle { shadowOf(app).peekNextStartedActivity() != null }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a FileProvider content URI for the cached file, not as a file
        // path.
        assertEquals("content://com.syromex.buyer.fileprovider/updates/app-update.apk", install.dataString)
        // Without the read grant the installer could not open that content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}

/** The view model's rules: version comparison, the 60 s throttle, dismissed vs forced, cancel, a lost file. */
@RunWith(AndroidJUnit4::class)
class AppUpdateRulesTest {
    @get:Rule val stubs = StandInRule()

    /**
     * 61 s of looper clock, one second past the throttle window.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))

    private fun checked(vm: AppUpdateViewModel) {
        // The check is made without waiting for a result, because a throttled check starts no
        // fetch.
        vm.checkForUpdate()
        // Let the fetch come back (nothing to wait on when the check was skipped).
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @Test
    fun showsOnlyNewerVersionsAtMostOncePerMinuteAndKeepsADismissedOneHiddenUnlessForced() {
        val vm = AppUpdateViewModel(app, app.appUpdateRepository)
        checked(vm)
        // The manifest equals the app's own versionCode 11, so nothing shows.
        assertNull("same versionCode as the app", vm.uiState.value.manifest)
        StandIn.setLatestVersion(12)
        checked(vm)
        // The throttle follows the main looper's clock; idle() in checked does not move it, so
        // this check, still inside 60 s, is skipped.
        assertNull("within 60 s of the last check", vm.uiState.value.manifest)
        later()
        checked(vm)
        assertEquals(12, vm.uiState.value.manifest?.versionCode)
        vm.dismiss()
        assertNull(vm.uiState.value.manifest)
        later()
        checked(vm)
        // A dismissed version stays hidden on later checks.
        assertNull("dismissed version stays hidden", vm.uiState.value.manifest)
        StandIn.setLatestVersion(13)
        later()
        checked(vm)
        // A newer version shows even though 12 was dismissed.
        assertEquals(13, vm.uiState.value.manifest?.versionCode)
        vm.dismiss()
        StandIn.setLatestVersion(13, force = true)
        later()
        checked(vm)
        // The same versionCode 13 comes back once it is forced, despite the earlier dismissal.
        assertTrue(vm.uiState.value.manifest!!.force)
        vm.dismiss()
        assertEquals("a forced update cannot be dismissed", 13, vm.uiState.value.manifest?.versionCode)
    }

    @Test
    fun cancelledDownloadResetsAndAMissingFileAsksForANewDownload() {
        StandIn.setLatestVersion(12)
        allowInstalls(true)
        val vm = AppUpdateViewModel(app, app.appUpdateRepository)
        vm.checkForUpdate()
        idle { vm.uiState.value.manifest != null }
        vm.startDownload()
        // downloading is set as soon as startDownload is called.
        assertTrue(vm.uiState.value.downloading)
        vm.cancelDownload()
        // Lets the cancelled download finish cleaning up before the state is read.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // A cancel resets progress and leaves no file path, so a new download starts from zero.
        vm.uiState.value.let { assertFalse(it.downloading); assertEquals(0L, it.bytesRead); assertNull(it.apkPath) }
        vm.startDownload()
        idle { vm.uiState.value.apkPath != null }
        // bytesRead counts every byte written, so it equals the final file size.
        assertEquals(File(vm.uiState.value.apkPath!!).length(), vm.uiState.value.bytesRead)
        // With the file gone, installDownloaded reports an error and clears apkPath instead of
        // starting an install, so the next step is a fresh download.
        File(vm.uiState.value.apkPath!!).delete()
        vm.installDownloaded(app)
        assertEquals("安裝套件異常，請重新下載", vm.uiState.value.errorMessage)
        assertNull(vm.uiState.value.apkPath)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
