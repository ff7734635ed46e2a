/*
 * Renders the update prompt only from the view model's uiState, and every button calls back into a
 * view-model method, so the dialog itself never changes state. The confirm and dismiss buttons are
 * each picked by a priority order over downloading, waitingForPermission and apkPath. Back press,
 * outside tap and the later button are offered only when the manifest is not forced and no
 * download is running.
 */
package com.syromex.buyer.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import com.syromex.buyer.ui.theme.BrandColors

/**
 * Shown while the view model holds a newer manifest: version and notes, then download with
 * progress, install, or the install-permission step. Later (稍後) hides a version that is not
 * forced; a running download offers only cancel (取消).
 */
@Composable
fun AppUpdateDialog(viewModel: AppUpdateViewModel) {
    val state by viewModel.uiState.collectAsState()
    // A null manifest means there is nothing to offer, so the composable emits nothing and any
    // open dialog disappears on the next recomposition.
    val manifest = state.manifest ?: return
    val context = LocalContext.current
    // For example, force false and downloading true gives false, so back and outside taps are
    // ignored until the download ends or is cancelled; onDismissRequest checks the same flag
    // again.
    val dismissible = !manifest.force && !state.downloading
    AlertDialog(
        onDismissRequest = { if (dismissible) viewModel.dismiss() },
        properties = DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible),
        title = { Text("發現新版本 ${manifest.versionName}") },
        text = {
            Column {
                if (manifest.notes.isNotBlank()) Text(manifest.notes, color = BrandColors.TextSecondary)
                if (state.downloading) {
                    // A bytesTotal of zero or less (unknown length) keeps the bar at 0 rather than
                    // dividing by zero; 3 MB read of 12 MB gives 0.25.
                    val progress = if (state.bytesTotal > 0) state.bytesRead.toFloat() / state.bytesTotal else 0f
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = BrandColors.Purple)
                    // toInt truncates, so 0.999 shows 99% and only a finished read shows 100%.
                    Text("下載中 ${(progress * 100).toInt()}%", color = BrandColors.TextSecondary)
                }
                if (state.waitingForPermission) Text("請允許安裝未知來源應用後返回", color = BrandColors.TextSecondary)
                // The error line is independent of the other branches, so it can appear together
                // with the progress or permission text.
                state.errorMessage?.let { Text(it, color = BrandColors.Danger) }
            }
        },
        confirmButton = {
            when {
                // Order matters: a running download hides the confirm button even if apkPath is
                // already set, and the permission step wins over install.
                state.downloading -> Unit
                state.waitingForPermission -> TextButton(onClick = { viewModel.openInstallSettings(context) }) {
                    Text("前往設定", color = BrandColors.Purple)
                }
                state.apkPath != null -> TextButton(onClick = { viewModel.installDownloaded(context) }) {
                    Text("立即安裝", color = BrandColors.Purple)
                }
                else -> TextButton(onClick = viewModel::startDownload) { Text("立即更新", color = BrandColors.Purple) }
            }
        },
        dismissButton = {
            when {
                // While downloading, cancel replaces later even for a forced manifest; a forced
                // manifest that is idle gets no dismiss button at all.
                state.downloading -> TextButton(onClick = viewModel::cancelDownload, content = cancelButtonLabel)
                !manifest.force -> TextButton(onClick = viewModel::dismiss, content = laterButtonLabel)
            }
        },
    )
}
