package com.weltetec.calltracking.calllog

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.compose.foundation.layout.RowScope

/**
 * Permission section for call tracking: shows the granted state, or a button
 * that requests the call log, phone and notification permissions.
 */
@Composable
fun CallLogPermissionSection(
    onPermissionGranted: () -> Unit = {},
) {
    val context = LocalContext.current

    // POST_NOTIFICATIONS is a runtime permission only on Android 13 and later, so it is added only
    // there. On older versions, asking for it would leave allGranted false.
    val permissions = buildList {
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_PHONE_NUMBERS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.toTypedArray()

    // Every permission in the list must be granted. If even one is missing, the request section is
    // shown again.
    fun allGranted() = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    // This starts from the permissions already held. An already-authorized device shows the
    // granted state without asking, but onPermissionGranted is not called in that case.
    var granted by remember { mutableStateOf(allGranted()) }
    var denied by remember { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // The state is checked again rather than read from the result map. A partial grant, or
        // permissions granted earlier, are then judged the same way as at startup.
        granted = allGranted()
        // Any result short of full access counts as denied, including a dialog that was dismissed.
        denied = !granted
        if (granted) onPermissionGranted()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (granted) {
            Text(
                text = "Call tracking access enabled",
                color = Color(0xFF14725F),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "This device can read authorized business-call history and detect when calls end for automatic synchronization. Active tracking remains visible through an ongoing notification.",
                color = Color(0xFF64748B),
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        } else {
            Text(
                text = "Call tracking permissions required",
                color = Color(0xFF102A43),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Weltetec Call Tracking Pro accesses call log records including phone numbers, incoming, outgoing and missed call type, call date and time, and call duration. Phone and SIM information is used to identify the authorized business number. After this device is enrolled with an organization, business-call activity is sent to that organization's Weltetec dashboard and may synchronize while the app is not open. Active tracking remains visible through an ongoing notification. Business-call data is used for enterprise call management and is not used for advertising.",
                color = Color(0xFF64748B),
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Clearing denied before launching hides the old warning while the dialog is open. It
            // comes back only if the new result is still incomplete.
            Button(
                onClick = {
                    denied = false
                    launcher.launch(permissions)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1677C8)),
            ) {
                Text(text = "Allow Call Tracking Access", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            if (denied) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Required call and notification access was not granted. Automatic call synchronization cannot operate until these permissions are enabled.",
                    color = Color(0xFFB42318),
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
        }
    }
}

/**
 * Label content for the consent button, in the RowScope shape Material3 buttons take for their
 * content slot.
 */
private val agreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Agree & allow call tracking",
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp
    )
}
