/*
 * Drives an in-app update prompt as a small state machine held in Compose state. On first
 * composition it asks AppUpdateController for an update, and only an UpdateAvailable result moves
 * the banner from Hidden to Available; any other result leaves it empty. User taps then advance
 * the state: Download passes the manifest's apkUrl to AppUpdateController.downloadUpdate, and its
 * outcome, together with AppUpdateInstaller.canRequestInstalls, picks ReadyToInstall,
 * NeedsInstallPermission or DownloadFailed. The install and settings buttons start intents built
 * by AppUpdateInstaller through the current context.
 */
package com.weltetec.calltracking.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A single banner that walks through the whole update lifecycle:
 *
 *   checking -> (nothing shows) ... available -> downloading -> ready ->
 *   needs install permission -> installer handed off
 *
 * With no update available the banner renders nothing at all.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // uiState survives recomposition but not removal from composition; each callback write to it
    // triggers a recomposition that renders the matching branch below.
    var uiState by remember { mutableStateOf<UpdateBannerState>(UpdateBannerState.Hidden) }
    // Kept apart from uiState, so "Later" hides the banner while the update state stays as it was;
    // it resets only when the banner leaves composition.
    var dismissed by remember { mutableStateOf(false) }

    // Check once when the banner first appears.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the check runs once each time the banner enters composition, not on
        // every recomposition.
        AppUpdateController.checkForUpdate(context) { result ->
            if (result is AppUpdateController.CheckResult.UpdateAvailable) {
                uiState = UpdateBannerState.Available(result.manifest)
            }
        }
    }

    // Copied to a local val so the when branches can smart cast it; a delegated var can't be smart
    // cast.
    val state = uiState
    // Returning early keeps the tinted, padded Column from drawing as an empty box.
    if (dismissed || state is UpdateBannerState.Hidden) return

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFFFEF3E2), RoundedCornerShape(12.dp))
            .padding(14.dp)
    ) {
        // Hidden is never reached here because of the early return above.
        when (state) {
            is UpdateBannerState.Hidden -> Unit

            is UpdateBannerState.Available -> {
                Text(
                    text = "Update available: v${state.manifest.versionName}",
                    color = Color(0xFF93370D),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp
                )
                // Null or blank notes skip both the spacer and the text, so notes of "  " show
                // only the version title.
                if (!state.manifest.notes.isNullOrBlank()) {
                    Spacer(Modifier.width(4.dp))
                    Text(text = state.manifest.notes, color = Color(0xFF93370D), fontSize = 12.sp)
                }
                Row {
                    // The state switches to Downloading before the request starts, so the progress
                    // row replaces both buttons at once and the download can't be started twice
                    // from this banner.
                    TextButton(onClick = {
                        uiState = UpdateBannerState.Downloading(state.manifest)
                        AppUpdateController.downloadUpdate(context, state.manifest.apkUrl) { outcome ->
                            uiState = when (outcome) {
                                is AppUpdateController.DownloadOutcome.Ready ->
                                    if (AppUpdateInstaller.canRequestInstalls(context)) {
                                        // The permission check runs when the download finishes, so
                                        // a file that arrives without install permission goes to
                                        // NeedsInstallPermission instead.
                                        UpdateBannerState.ReadyToInstall(outcome.apkFile)
                                    } else {
                                        UpdateBannerState.NeedsInstallPermission(outcome.apkFile)
                                    }
                                // DownloadFailed carries no data, and its branch shows only a
                                // message with no buttons.
                                AppUpdateController.DownloadOutcome.Failed -> UpdateBannerState.DownloadFailed
                            }
                        }
                    }) { Text("Download") }
                    // Only dismissed changes here; uiState stays Available.
                    TextButton(onClick = { dismissed = true }) { Text("Later") }
                }
            }

            is UpdateBannerState.Downloading -> {
                Row {
                    CircularProgressIndicator(modifier = Modifier.width(18.dp))
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "Downloading v${state.manifest.versionName}...",
                        color = Color(0xFF93370D),
                        fontSize = 13.sp
                    )
                }
            }

            is UpdateBannerState.ReadyToInstall -> {
                Text(
                    text = "Update downloaded. Tap to install.",
                    color = Color(0xFF93370D),
                    fontSize = 13.sp
                )
                // Hands the downloaded file to installIntent and starts the resulting intent from
                // the banner's context.
                TextButton(onClick = {
                    context.startActivity(AppUpdateInstaller.installIntent(context, state.apkFile))
                }) { Text("Install") }
            }

            is UpdateBannerState.NeedsInstallPermission -> {
                Text(
                    text = "Allow this app to install updates, then tap Install again.",
                    color = Color(0xFF93370D),
                    fontSize = 13.sp
                )
                Row {
                    // Coming back from settings doesn't change the state, which is why the message
                    // asks the user to tap Install.
                    TextButton(onClick = {
                        context.startActivity(AppUpdateInstaller.unknownSourcesSettingsIntent(context))
                    }) { Text("Open Settings") }
                    // Moves to ReadyToInstall with the same file, so the installer itself starts
                    // only from that state's Install button.
                    TextButton(onClick = {
                        uiState = UpdateBannerState.ReadyToInstall(state.apkFile)
                    }) { Text("Install") }
                }
            }

            is UpdateBannerState.DownloadFailed -> {
                // This message stays until the banner leaves composition, since nothing in this
                // branch changes uiState or dismissed.
                Text(
                    text = "Couldn't download the update. Check your connection and try again later.",
                    color = Color(0xFF93370D),
                    fontSize = 13.sp
                )
            }
        }
    }
}
