/*
 * Builds the Compose onboarding screen that asks for call-log, phone-state and phone-number
 * runtime permissions (plus notifications on Android 13 and later), and then for a
 * battery-optimization exemption. PermissionsSetupScreen keeps three remembered flags:
 * permissionsReady and batteryReady, both seeded from live system checks, and permissionDenied,
 * which is set after a request returns without a full grant. The permission launcher's callback
 * re-reads the grant state and, on success, goes straight on to requestBackgroundSyncExemption.
 * That function tries a list of settings screens through the battery launcher, whose callback
 * re-reads the exemption. Both cards render from these flags, and Continue depends only on
 * permissionsReady, so the battery step never blocks progress.
 */
package com.weltetec.calltracking.ui.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.weltetec.calltracking.compliance.BatteryExemption
import com.weltetec.calltracking.compliance.OemBackgroundGuide
import com.weltetec.calltracking.compliance.openOemSettingsPage

/**
 * Palette shared by the screen and its private cards. Green marks a granted or exempt state, and
 * red marks what is still required or what the user should tap.
 */
private val PermissionPrimaryRed = Color(0xFFD63D41)
private val PermissionPrimaryDark = Color(0xFF2A2728)
private val PermissionPrimaryText = Color(0xFF17181C)
private val PermissionSecondaryText = Color(0xFF667085)
private val PermissionBorder = Color(0xFFE4E7EC)
private val PermissionSurface = Color(0xFFFAFAFA)
private val PermissionSoftRed = Color(0xFFFBEAEC)
private val PermissionGreen = Color(0xFF2EAD4A)
private val PermissionSoftGreen = Color(0xFFEAF7ED)

/**
 * Hosts the whole flow and calls onContinue only from the Continue button. That button stays
 * disabled until every entry in requiredPermissions is granted, whatever batteryReady holds.
 */
@Composable
fun PermissionsSetupScreen(logoPainter: Painter, onContinue: () -> Unit) {
    val context = LocalContext.current
    // Rebuilt on every recomposition. POST_NOTIFICATIONS is only added from API 33 (TIRAMISU), so
    // an API 33 device gets four entries and an API 31 device gets three. The array is never
    // empty.
    val requiredPermissions = buildList {
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_PHONE_NUMBERS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }.toTypedArray()

    // remember evaluates the check only once, when the screen enters composition. After that, only
    // the launcher callbacks below change permissionsReady, so a grant made elsewhere while the
    // screen stays composed is not picked up.
    var permissionsReady by remember { mutableStateOf(allPermissionsGranted(requiredPermissions, context)) }
    // Starts false so the red warning stays hidden until a request has actually come back without
    // a full grant.
    var permissionDenied by remember { mutableStateOf(false) }
    var batteryReady by remember { mutableStateOf(isBatteryOptimizationDisabled(context)) }

    // The result code is ignored; the exemption state is re-checked instead.
    val batteryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Runs when the user returns from whichever settings screen was opened. This is the only
        // place batteryReady changes after its initial check.
        batteryReady = isBatteryOptimizationDisabled(context)
    }

    // The per-permission result map is ignored and every permission is re-checked with the system.
    // A partial grant therefore counts as not ready: granting call log but denying phone numbers
    // makes all() false, so permissionsReady is false and permissionDenied is true.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionsReady = allPermissionsGranted(requiredPermissions, context)
        permissionDenied = !permissionsReady
        // Once the core permissions are granted, ask for the background sync
        // exemption right away.
        if (permissionsReady && !isBatteryOptimizationDisabled(context)) {
            // Skipped when the app is already exempt, so such users see no extra settings screen
            // after granting.
            requestBackgroundSyncExemption(context, batteryLauncher)
        }
    }

    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying fixed around the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp)
    ) {
        Image(
            painter = logoPainter,
            contentDescription = "Weltetec Call Tracking Pro",
            modifier = Modifier
                .fillMaxWidth()
                .height(90.dp),
            contentScale = ContentScale.Fit
        )

        Spacer(modifier = Modifier.height(30.dp))
        Text(
            text = "Authorize Call Tracking",
            color = PermissionPrimaryDark,
            fontSize = 27.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 32.sp
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = "Review how Weltetec Call Tracking Pro uses business-call data, then authorize the access required for enterprise call tracking.",
            color = PermissionSecondaryText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 23.sp
        )

        Spacer(modifier = Modifier.height(28.dp))
        // All four feature rows share permissionsReady. They switch to check marks together, not
        // one per permission, because readiness is only known as a whole.
        PermissionCard(
            title = "Business Call Data & Monitoring",
            description = "Required for authorized business-call tracking and synchronization.",
            enabled = permissionsReady
        ) {
            PermissionFeatureRow("Read business call history", permissionsReady)
            Spacer(modifier = Modifier.height(12.dp))
            PermissionFeatureRow("Detect phone call state", permissionsReady)
            Spacer(modifier = Modifier.height(12.dp))
            PermissionFeatureRow("Identify the authorized business phone and SIM", permissionsReady)
            Spacer(modifier = Modifier.height(12.dp))
            PermissionFeatureRow("Show an ongoing notification while tracking is active", permissionsReady)
            Spacer(modifier = Modifier.height(18.dp))
            // The disclosure text is shown in both states, so it stays readable after access has
            // been granted.
            Text(
                text = "Weltetec Call Tracking Pro accesses call log records including phone numbers, incoming, outgoing and missed call type, call date and time, and call duration. Phone and SIM information is used to identify the authorized business number. After this device is enrolled with an organization, business-call activity is sent to that organization's Weltetec dashboard and may synchronize while the app is not open. Active tracking remains visible through an ongoing notification. Business-call data is used for enterprise call management and is not used for advertising.",
                color = PermissionPrimaryText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 20.sp
            )

            // Once granted, the request button and the warning are replaced by a confirmation
            // line, so the request cannot be launched again from this card.
            if (permissionsReady) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    "Call tracking access is enabled.",
                    color = PermissionGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.SansSerif,
                    lineHeight = 17.sp
                )
            } else {
                Spacer(modifier = Modifier.height(18.dp))
                // Clearing permissionDenied first hides any stale warning while the system dialog
                // is up. The launcher callback sets it again from the fresh result.
                Button(
                    onClick = {
                        permissionDenied = false
                        permissionLauncher.launch(requiredPermissions)
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PermissionPrimaryRed,
                        contentColor = Color.White
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp)
                ) {
                    Text("Allow Call Tracking Access", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
                }
                // Only reachable while permissions are missing, since this sits in the not-ready
                // branch.
                if (permissionDenied) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        "Call and notification access are required before automatic tracking can operate.",
                        color = PermissionPrimaryRed,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily.SansSerif,
                        lineHeight = 17.sp
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        // The card's button uses the same fallback chain as the automatic request after granting.
        // Either path ends in batteryLauncher, so batteryReady refreshes on return.
        BackgroundSyncCard(
            enabled = batteryReady,
            onOpenBatterySettings = { requestBackgroundSyncExemption(context, batteryLauncher) }
        )

        Spacer(modifier = Modifier.height(26.dp))
        // Gated by permissionsReady alone. The disabled colors keep the label white on a grey
        // fill.
        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = permissionsReady,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = PermissionPrimaryRed,
                contentColor = Color.White,
                disabledContainerColor = Color(0xFFA8ADB5),
                disabledContentColor = Color.White
            ),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp)
        ) {
            Text("Continue", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif, color = Color.White)
        }
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            "Tracking remains visible to the device user while active. Business-call data is not used for advertising.",
            color = PermissionSecondaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 17.sp,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * all() stops at the first permission not granted. It would return true for an empty array, but
 * the caller always passes at least three entries.
 */
private fun allPermissionsGranted(permissions: Array<String>, context: Context): Boolean {
    return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}

/**
 * True only when the OS exempts this app from battery optimization; false if
 * the check fails.
 */
private fun isBatteryOptimizationDisabled(context: Context): Boolean {
    // A missing service makes the non-null cast throw. That exception, like any thrown by the
    // lookup, falls to the catch.
    return try {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        powerManager.isIgnoringBatteryOptimizations(context.packageName)
    } catch (_: Exception) {
        // Treating failure as not exempt keeps the card in its "Allow background sync" state and
        // lets the post-grant chain try to prompt.
        false
    }
}

/**
 * Launch the first of these screens that opens: the battery exemption prompt,
 * the system battery optimization list, then the root Settings screen.
 */
private fun requestBackgroundSyncExemption(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    // Order runs from most specific to most general. The direct exemption prompt comes first, then
    // the optimization list, then root Settings, which any device should resolve.
    for (intent in listOf(
        BatteryExemption.requestIntent(context),
        BatteryExemption.settingsIntent(),
        Intent(Settings.ACTION_SETTINGS),
    )) {
        // launch throws when no activity handles the intent (for example, a device without the
        // battery screens). The catch moves on to the next candidate.
        try {
            launcher.launch(intent)
            // Returning after the first successful launch opens exactly one screen. If all three
            // throw, nothing opens, and batteryReady keeps its old value because no result
            // callback fires.
            return
        } catch (_: Exception) {
            // Try the next screen.
        }
    }
}

/**
 * The "Allow this app to run in the background" card. Shows "Enabled" once
 * battery optimization is disabled, otherwise a button that opens the system
 * battery screen. When the device maker has a known Auto-start page, an extra
 * button opens it.
 */
@Composable
private fun BackgroundSyncCard(enabled: Boolean, onOpenBatterySettings: () -> Unit) {
    // Same enabled styling as PermissionCard. When not enabled it uses PermissionSurface instead
    // of white, so this optional card looks distinct from the required one.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (enabled) Color(0xFFF6FBF7) else PermissionSurface, RoundedCornerShape(12.dp))
            .border(1.dp, if (enabled) PermissionGreen.copy(alpha = 0.35f) else PermissionBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 18.dp, vertical = 18.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(if (enabled) PermissionSoftGreen else PermissionSoftRed, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The icon switches between a check mark and a refresh arrow, drawn as text glyphs
                // rather than image resources.
                Text(
                    if (enabled) "✓" else "↻",
                    color = if (enabled) PermissionGreen else PermissionPrimaryRed,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif
                )
            }
            Spacer(modifier = Modifier.size(12.dp))
            // weight(1f) lets the title column take the remaining width, so the "Enabled" label
            // stays pinned at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Background Sync",
                    color = PermissionPrimaryText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    lineHeight = 22.sp
                )
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    if (enabled) "Battery optimization is disabled." else "Recommended for reliable automatic synchronization.",
                    color = if (enabled) PermissionGreen else PermissionSecondaryText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily.SansSerif,
                    lineHeight = 17.sp
                )
            }
            // No label is shown when not enabled. That state is signalled by the button at the
            // bottom of the card instead.
            if (enabled) {
                Text("Enabled", color = PermissionGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        Text(
            "Allow Weltetec Call Tracking to run reliably in the background. Some Android phones restrict background activity to save battery.",
            color = PermissionSecondaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 19.sp
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Auto-start guide for this device's maker, if one is known.
        val oem = remember { OemBackgroundGuide.autostartFor(Build.MANUFACTURER, Build.BRAND) }
        // The instruction names the maker only when a guide exists. Otherwise it falls back to the
        // generic prompt text.
        Text(
            text = if (oem != null)
                "Tap Allow on the next prompt. On ${oem.displayName} phones, also turn on Auto-start for this app."
            else
                "Tap Allow on the next prompt so Android never pauses call sync.",
            color = PermissionSecondaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 18.sp
        )

        // The auto-start button does not depend on enabled, so it stays visible even after the
        // battery exemption is granted.
        if (oem != null) {
            // LocalContext.current can only be read during composition, not inside the onClick
            // lambda, so it is captured here first.
            val ctx = LocalContext.current
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedButton(
                onClick = { openOemSettingsPage(ctx, oem.pages) },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PermissionPrimaryDark)
            ) {
                Text("Open ${oem.displayName} Autostart", fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif)
            }
        }

        // Hidden once exempt, because re-opening the exemption flow would have nothing left to
        // change.
        if (!enabled) {
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedButton(
                onClick = onOpenBatterySettings,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PermissionPrimaryRed)
            ) {
                Text("Allow background sync", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif)
            }
        }
    }
}

/**
 * Card shell with a header and a status label ("Enabled" or "Required") driven by enabled. The
 * caller's content slot is placed below the header, after an 18 dp gap.
 */
@Composable
private fun PermissionCard(title: String, description: String, enabled: Boolean, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (enabled) Color(0xFFF6FBF7) else Color.White, RoundedCornerShape(12.dp))
            .border(1.dp, if (enabled) PermissionGreen.copy(alpha = 0.35f) else PermissionBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 18.dp, vertical = 18.dp)
    ) {
        // The title and description column is weighted so that long text wraps before it can push
        // the status label off the row.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = PermissionPrimaryText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    lineHeight = 22.sp
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    description,
                    color = PermissionSecondaryText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily.SansSerif,
                    lineHeight = 17.sp
                )
            }
            Spacer(modifier = Modifier.size(10.dp))
            Text(
                if (enabled) "Enabled" else "Required",
                color = if (enabled) PermissionGreen else PermissionPrimaryRed,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif
            )
        }
        Spacer(modifier = Modifier.height(18.dp))
        // Invoked inside this Column, so the caller's children stack vertically under the header.
        content()
    }
}

/**
 * One feature line with a 20 dp status dot. It shows a white check on green when enabled,
 * otherwise a red bullet on soft red. The bullet uses 16 sp against the check's 12 sp so both
 * glyphs look similar in size inside the dot.
 */
@Composable
private fun PermissionFeatureRow(text: String, enabled: Boolean) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .background(if (enabled) PermissionGreen else PermissionSoftRed, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                if (enabled) "✓" else "•",
                color = if (enabled) Color.White else PermissionPrimaryRed,
                fontSize = if (enabled) 12.sp else 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.SansSerif
            )
        }
        Spacer(modifier = Modifier.size(10.dp))
        Text(
            text,
            color = PermissionPrimaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 19.sp
        )
    }
}
