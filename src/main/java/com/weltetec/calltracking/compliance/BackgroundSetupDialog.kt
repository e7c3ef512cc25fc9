/*
 * Shows a Compose dialog that helps the user keep background sync alive. It offers a numbered
 * checklist chosen from the device manufacturer and brand, a battery-optimization button, an
 * optional button for vendor settings pages and an app-info button. Each button launches an Intent
 * through startSafely, which turns any launch failure into false. The click handler then stores
 * either null or an error message in lastResult, which the dialog shows below the buttons. The
 * battery helper falls back from the per-app request to the global list, then to general settings.
 */
package com.weltetec.calltracking.compliance

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope

/**
 * One dialog that covers background survival: a per-brand checklist, a shortcut into the
 * vendor's settings page when one is known, the Android battery-optimization exemption, and a
 * general app-settings fallback.
 */
@Composable
fun BackgroundSetupDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the brand and guide lookup from running again on each recomposition.
    val guide = remember { OemBackgroundGuide.guideFor(OemBackgroundGuide.brandOf(Build.MANUFACTURER, Build.BRAND)) }
    // Holds the message from the last failed launch; null hides it, and a later successful click
    // clears it.
    val lastResult = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Keep sync running on ${guide.displayName}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Phones limit background apps to save battery. So call and recording sync " +
                        "keeps working when the app is closed:",
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                // Steps are numbered from 1, so index 0 is shown as "1. " followed by its text.
                guide.steps.forEachIndexed { index, step ->
                    Text("${index + 1}. $step", fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                }
                Text(
                    "Menu names can differ slightly between models.",
                    fontSize = 12.sp,
                )

                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = {
                        lastResult.value = if (openBatterySettings(context)) null
                        else "Could not open battery settings."
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // isExempt is not observed state, so this label changes only when something
                    // else recomposes the dialog, such as lastResult changing.
                    Text(
                        if (BatteryExemption.isExempt(context)) "Battery: Unrestricted \u2713"
                        else "Allow background sync"
                    )
                }

                // The vendor button appears only when the guide lists pages. Its label names the
                // first page, but later pages are tried if that one fails to open.
                if (guide.pages.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = {
                            lastResult.value = if (openOemSettingsPage(context, guide.pages)) null
                            else "That page is not available on this phone. Use the app's settings instead."
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Open ${guide.pages.first().label}") }
                }

                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        lastResult.value = if (openAppDetails(context)) null
                        else "Could not open app settings."
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Open app info") }

                lastResult.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, fontSize = 12.sp)
                }
            }
        },
    )
}

/**
 * Launch the best available page for this device and report whether anything was started.
 * Fallback order: the app-specific exemption request (skipped when already exempt), then
 * the global battery-optimization list, then the general settings screen.
 */
private fun openBatterySettings(context: Context): Boolean {
    // When the app is already exempt, the per-app request is skipped and the global list opens
    // instead. The same fallbacks apply when the app is not exempt but the request cannot launch.
    if (!BatteryExemption.isExempt(context) &&
        BatteryExemption.requestIntent(context).startSafely(context)
    ) {
        return true
    }
    // The short-circuit || stops at the first intent that starts.
    return Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).startSafely(context) ||
        Intent(Settings.ACTION_SETTINGS).startSafely(context)
}

private fun openAppDetails(context: Context): Boolean {
    val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    )
    return intent.startSafely(context)
}

/** Try each known vendor page in order; true if one opened. */
fun openOemSettingsPage(
    context: Context,
    pages: List<OemBackgroundGuide.Page>,
): Boolean {
    for (page in pages) {
        // Each page is an explicit component. A component that cannot be resolved or started makes
        // startActivity throw, and the loop moves on to the next page.
        val intent = Intent().setComponent(ComponentName(page.packageName, page.className))
        if (intent.startSafely(context)) return true
    }
    return false
}

private fun Intent.startSafely(context: Context): Boolean =
    try {
        // NEW_TASK is added because the context may not be an Activity. addFlags changes this
        // Intent and returns it.
        context.startActivity(addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: Exception) {
        // Any failure to start the screen counts as not opened.
        false
    }

private val openAppSettingsLabel: @Composable RowScope.() -> Unit = {
    Text("Open app settings")
}

private val doneLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
}
