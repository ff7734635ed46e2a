/*
 * Runs the in-app update flow of checking for a newer version, optionally dismissing it,
 * downloading the APK and handing it to the system installer. All UI-visible progress lives in one
 * StateFlow of AppUpdateUiState, while private fields keep the throttle time, the dismissed
 * version, the running download job and whether install was already launched. Calls are expected
 * in order: checkForUpdate sets a manifest, startDownload needs that manifest, and
 * installDownloaded needs the apkPath the download stores. onAppResume either retries the install
 * once permission exists or falls back to another throttled check.
 */
package com.syromex.buyer.ui.update

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syromex.buyer.data.update.AppUpdateException
import com.syromex.buyer.data.update.AppUpdateRepository
import com.syromex.buyer.data.update.AppVersionManifest
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppUpdateViewModel(
    application: Application,
    private val repository: AppUpdateRepository,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(AppUpdateUiState())
    val uiState: StateFlow<AppUpdateUiState> = _uiState.asStateFlow()

    /**
     * Lives only as long as this ViewModel; a non-forced manifest with this version code is not
     * shown again.
     */
    private var dismissedVersionCode: Int = 0
    private var downloadJob: Job? = null
    /**
     * Starting one interval in the past lets the first check pass, since elapsedRealtime is never
     * negative: now - (-60000) >= 60000.
     */
    private var lastCheckAt: Long = -CHECK_INTERVAL_MS
    /**
     * Keeps onAppResume from relaunching the installer on every resume; cleared after each
     * successful download.
     */
    private var autoInstallStarted = false

    fun checkForUpdate() {
        val state = _uiState.value
        // A visible dialog or running download means there is nothing new to check.
        if (state.downloading || state.manifest != null) return
        val now = SystemClock.elapsedRealtime()
        // Throttle example: last check at 100000 ms and now 130000 ms gives 30000 < 60000, so the
        // call returns.
        if (now - lastCheckAt < CHECK_INTERVAL_MS) return
        lastCheckAt = now

        viewModelScope.launch {
            val manifest: AppVersionManifest =
                runCatching { repository.fetchLatest() }.getOrNull() ?: return@launch
            // Versions equal to or older than the installed one are ignored.
            if (manifest.versionCode <= repository.currentVersionCode()) return@launch
            // Forced updates reappear even if that version was dismissed earlier.
            if (!manifest.force && manifest.versionCode == dismissedVersionCode) return@launch
            _uiState.update {
                it.copy(
                    manifest = manifest,
                    errorMessage = null,
                    apkPath = null,
                    waitingForPermission = false,
                )
            }
        }
    }

    fun dismiss() {
        val manifest = _uiState.value.manifest ?: return
        // Forced updates and in-progress downloads cannot be dismissed; resetting to the default
        // state clears the manifest so later checks may run again.
        if (manifest.force || _uiState.value.downloading) return
        downloadJob?.cancel()
        dismissedVersionCode = manifest.versionCode
        _uiState.value = AppUpdateUiState()
    }

    fun startDownload() {
        val manifest = _uiState.value.manifest ?: return
        if (_uiState.value.downloading) return
        // An APK already on disk is reused instead of downloaded again.
        val existing = _uiState.value.apkPath?.let(::File)?.isFile == true
        if (existing) return

        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    downloading = true,
                    bytesRead = 0L,
                    bytesTotal = -1L,
                    errorMessage = null,
                    apkPath = null,
                    waitingForPermission = false,
                )
            }
            try {
                val apk = repository.download(
                    downloadUrl = manifest.resolvedDownloadUrl(),
                    onProgress = { downloaded, total ->
                        _uiState.update {
                            // Progress arriving after cancelDownload cleared the flag must not
                            // overwrite the reset counters.
                            if (it.downloading) {
                                it.copy(bytesRead = downloaded, bytesTotal = total)
                            } else {
                                it
                            }
                        }
                    },
                )
                // A fresh APK becomes eligible for automatic install on the next resume.
                autoInstallStarted = false
                _uiState.update {
                    it.copy(
                        downloading = false,
                        bytesRead = apk.length(),
                        apkPath = apk.absolutePath,
                    )
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so coroutine cancellation propagates rather than showing as a download
                // error.
                throw cancellation
            } catch (error: Exception) {
                val message =
                    (error as? AppUpdateException)?.message ?: "下載失敗，請稍後再試"
                _uiState.update {
                    it.copy(downloading = false, errorMessage = message)
                }
            }
        }
    }

    fun cancelDownload() {
        downloadJob?.cancel()
        _uiState.update {
            // A total of -1 marks the size as unknown, matching the value set when a download
            // starts.
            it.copy(downloading = false, bytesRead = 0L, bytesTotal = -1L)
        }
    }

    fun installDownloaded(context: Context) {
        val path = _uiState.value.apkPath ?: return
        val apk = File(path)
        // Clearing the path when the file is gone lets startDownload fetch it again.
        if (!apk.isFile) {
            _uiState.update { it.copy(apkPath = null, errorMessage = "安裝套件異常，請重新下載") }
            return
        }
        if (!AppUpdateInstaller.canInstallPackages(context)) {
            // The UI can then prompt for permission; onAppResume retries once it has been granted.
            _uiState.update { it.copy(waitingForPermission = true) }
            return
        }
        try {
            AppUpdateInstaller.launch(context, apk)
            autoInstallStarted = true
            _uiState.update { it.copy(waitingForPermission = false, errorMessage = null) }
        } catch (error: Exception) {
            _uiState.update {
                it.copy(errorMessage = error.message ?: "無法開啟系統安裝程式")
            }
        }
    }

    fun onAppResume(context: Context) {
        val state = _uiState.value
        // Auto-install needs a downloaded APK, no earlier launch and the install permission now
        // granted.
        val canAutoInstall =
            state.apkPath != null &&
                !autoInstallStarted &&
                AppUpdateInstaller.canInstallPackages(context)
        if (canAutoInstall) {
            installDownloaded(context)
            return
        }
        checkForUpdate()
    }

    fun openInstallSettings(context: Context) {
        runCatching { AppUpdateInstaller.openInstallPermissionSettings(context) }
    }

    private companion object {
        const val CHECK_INTERVAL_MS = 60_000L
    }
}
