/*
 * Collects the employee's business phone number and confirms it against both the server record and
 * the SIM in the chosen slot before letting onboarding continue. A tap on the primary button first
 * sends only the typed number to the server. After a server Match, the selected slot is read
 * locally. Depending on that result, a second server check runs with the SIM number, the
 * call-account fallback runs, or phone permission is requested. Every callback reads and writes
 * the same four remembered state values. isChecking locks the inputs during a request, and
 * isVerified turns the button into a "Continue Registration" step that calls onVerified.
 */
package com.weltetec.calltracking.ui.onboarding

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltetec.calltracking.network.DeviceRegisteredNumberCheckApi
import com.weltetec.calltracking.security.DeviceCredentialStore
import com.weltetec.calltracking.telecom.SelectedSimNumberVerifier

/**
 * Screen palette. Red is used for accents, error status text and the primary button. Success green
 * is used for status text only while isVerified is true. The dark colour is for the title and the
 * grey for helper text.
 */
private val VerifyRed = Color(0xFFD63D41)
private val VerifyText = Color(0xFF17181C)
private val VerifySecondary = Color(0xFF667085)
private val VerifySuccess = Color(0xFF18725F)

@Composable
fun RegisteredNumberCheckScreen(
    logoPainter: Painter,
    selectedSimSlot: Int,
    onVerified: () -> Unit,
    onChangeSim: () -> Unit
) {
    // Used as the context for credential loading and SIM reads, and as a remember key for the
    // callbacks. The application context is the same object for the life of the process, so it
    // never forces those lambdas to be rebuilt on recomposition.
    val applicationContext = LocalContext.current.applicationContext

    // enteredNumber is read live by every callback at the moment it runs, so the number checked is
    // always the one on screen when the request starts.
    var enteredNumber by remember { mutableStateOf("") }
    // While true, the text field and both buttons are disabled and the primary button shows a
    // spinner instead of a label.
    var isChecking by remember { mutableStateOf(false) }
    // True only after a server Match. Any edit to the number clears it, so the button falls back
    // to "Check Number".
    var isVerified by remember { mutableStateOf(false) }
    // Null hides the status line entirely; a non-null value is shown in green or red according to
    // isVerified.
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // This fallback is used when the SIM number cannot be read. The check is sent with
    // selectedSimNumberUnavailable = true, and a Match calls onVerified right away instead of waiting for
    // "Continue Registration". It reads enteredNumber when it runs, not when it is remembered, so
    // edits made after composition are still used.
    val verifyCallAccount = remember(applicationContext, onVerified) {
        {
            // Credentials are loaded again on every call rather than captured once, so a store
            // cleared mid-flow is seen here.
            val credentials = DeviceCredentialStore.load(applicationContext)

            if (credentials == null) {
                isVerified = false
                statusMessage = "This device is no longer authorized."
            } else {
                // Set before the asynchronous request and cleared first thing in its callback, so
                // every result branch re-enables the controls.
                isChecking = true
                isVerified = false
                statusMessage = null

                DeviceRegisteredNumberCheckApi.check(
                    deviceToken = credentials.deviceToken,
                    phoneNumber = enteredNumber,
                    selectedSimNumberUnavailable = true
                ) { result ->
                    isChecking = false

                    // Only the Match branch sets isVerified; each other outcome leaves it false
                    // and explains why in statusMessage.
                    when (result) {
                        DeviceRegisteredNumberCheckApi.Result.Match -> {
                            isVerified = true
                            statusMessage =
                                "SIM number is unavailable. Verifying the selected call account..."
                            // Called after the state is updated, so the success message is already
                            // set when the caller moves on.
                            onVerified()
                        }

                        DeviceRegisteredNumberCheckApi.Result.Mismatch -> {
                            isVerified = false
                            statusMessage =
                                "This number does not match the business number registered for this employee."
                        }

                        DeviceRegisteredNumberCheckApi.Result.RegisteredNumberMissing -> {
                            isVerified = false
                            statusMessage =
                                "No business number is registered for this employee in the web app."
                        }

                        DeviceRegisteredNumberCheckApi.Result.Unauthenticated -> {
                            isVerified = false
                            statusMessage = "This device is no longer authorized."
                        }

                        is DeviceRegisteredNumberCheckApi.Result.Failure -> {
                            isVerified = false
                            statusMessage = result.message
                        }
                    }
                }
            }
        }
    }

    // This is the last step of the selected-SIM path. It sends both numbers to the server, and it
    // sets isVerified only on a server Match. It is keyed only on applicationContext because it reads
    // selectedSimSlot nowhere and reads the state fields live.
    val verifySelectedSimNumber = remember(applicationContext) {
        { selectedSimPhoneNumber: String ->
            val credentials = DeviceCredentialStore.load(applicationContext)

            // Uses the same "no longer authorized" wording as the Unauthenticated result, so a
            // missing store and a rejected token read alike to the user.
            if (credentials == null) {
                isVerified = false
                statusMessage = "This device is no longer authorized."
            } else {
                // Re-enters the checking state even when reached straight from the first check's
                // callback, which had just cleared it.
                isChecking = true
                isVerified = false
                statusMessage = null

                // Sends the typed number together with the number read from the SIM, so the server
                // decides whether they match the employee record.
                DeviceRegisteredNumberCheckApi.check(
                    deviceToken = credentials.deviceToken,
                    phoneNumber = enteredNumber,
                    selectedSimPhoneNumber = selectedSimPhoneNumber
                ) { result ->
                    isChecking = false

                    // A Match here only marks the screen verified. The user must press "Continue
                    // Registration" to reach onVerified, unlike the call-account path.
                    when (result) {
                        DeviceRegisteredNumberCheckApi.Result.Match -> {
                            isVerified = true
                            statusMessage = "Selected SIM matches the registered business number."
                        }

                        DeviceRegisteredNumberCheckApi.Result.Mismatch -> {
                            isVerified = false
                            statusMessage =
                                "The selected SIM does not contain the registered business number. Please select the correct SIM."
                        }

                        DeviceRegisteredNumberCheckApi.Result.RegisteredNumberMissing -> {
                            isVerified = false
                            statusMessage =
                                "No business number is registered for this employee in the web app."
                        }

                        DeviceRegisteredNumberCheckApi.Result.Unauthenticated -> {
                            isVerified = false
                            statusMessage = "This device is no longer authorized."
                        }

                        is DeviceRegisteredNumberCheckApi.Result.Failure -> {
                            isVerified = false
                            statusMessage = result.message
                        }
                    }
                }
            }
        }
    }

    // Receives the result of the READ_PHONE_STATE request that onCheckClick launches when the SIM
    // verifier reports PermissionRequired.
    val phonePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) {
            isVerified = false
            statusMessage = "Phone permission is required before the selected SIM can be checked."
        } else {
            // After a grant, the local SIM check is re-run with the current slot and number. Its
            // result goes through the same outcome handling as in onCheckClick.
            when (
                val simVerification = SelectedSimNumberVerifier.verify(
                    context = applicationContext,
                    selectedSimSlot = selectedSimSlot,
                    registeredNumber = enteredNumber
                )
            ) {
                is SelectedSimNumberVerifier.Result.Match -> {
                    verifySelectedSimNumber(simVerification.selectedSimPhoneNumber)
                }

                SelectedSimNumberVerifier.Result.NumberUnavailable -> {
                    verifyCallAccount()
                }

                SelectedSimNumberVerifier.Result.Mismatch -> {
                    isVerified = false
                    statusMessage =
                        "The selected SIM does not contain the registered business number. Please select the correct SIM."
                }

                // Unlike onCheckClick, no new permission request is launched from this branch, so
                // the dialog is not raised again from its own result.
                SelectedSimNumberVerifier.Result.PermissionRequired -> {
                    isVerified = false
                    statusMessage =
                        "Phone permission is still required before the selected SIM can be checked."
                }

                SelectedSimNumberVerifier.Result.SimUnavailable -> {
                    isVerified = false
                    statusMessage =
                        "The selected SIM is not currently available. Please select an active SIM."
                }
            }
        }
    }

    // Vertical scrolling keeps the lower buttons reachable on short screens or when the keyboard
    // covers part of the column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Image(
            painter = logoPainter,
            contentDescription = "Lumora Call Tracking Pro",
            modifier = Modifier
                .fillMaxWidth()
                .height(90.dp),
            contentScale = ContentScale.Fit
        )

        Spacer(modifier = Modifier.height(30.dp))

        Text(
            text = "Confirm Business Number",
            color = VerifyText,
            fontSize = 27.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The slot index is shown one-based, so selectedSimSlot 0 displays as "SIM 1".
        Text(
            text = "Selected business SIM: SIM ${selectedSimSlot + 1}",
            color = VerifyRed,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = "Enter the phone number registered for this employee in the Lumora Call Tracking web app.",
            color = VerifySecondary,
            fontSize = 15.sp,
            lineHeight = 22.sp
        )

        Spacer(modifier = Modifier.height(28.dp))

        // Remembered without keys because it only writes delegated state, which stays valid across
        // recompositions.
        val onPhoneChange = remember {
            { value: String ->
                val allowed = value.filter { character ->
                    character.isDigit() || character == '+' || character == ' ' || character == '-'
                }

                enteredNumber = allowed.take(24)
                // Any edit invalidates an earlier verification and clears the message, so a stale
                // success cannot carry over to a different number.
                isVerified = false
                statusMessage = null
            }
        }

        // Disabled while a check is running, so enteredNumber cannot change between the request
        // and the callbacks that read it.
        OutlinedTextField(
            value = enteredNumber,
            onValueChange = onPhoneChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isChecking,
            label = { Text("Registered phone number") },
            placeholder = { Text("Enter phone number") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Phone
            ),
            singleLine = true
        )

        // The status line and its spacer are omitted together when there is no message.
        if (statusMessage != null) {
            Spacer(modifier = Modifier.height(14.dp))

            Text(
                text = statusMessage!!,
                color = if (isVerified) VerifySuccess else VerifyRed,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.sp
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Rebuilt when any captured callback or the slot changes, so a tap after the user picks
        // another SIM checks the new slot.
        val onCheckClick = remember(
            applicationContext,
            onVerified,
            selectedSimSlot,
            verifySelectedSimNumber,
            verifyCallAccount,
            phonePermissionLauncher
        ) {
            {
                // Once verified, the same button acts as "Continue Registration" and hands off
                // without another network call.
                if (isVerified) {
                    onVerified()
                } else if (enteredNumber.isBlank()) {
                    isVerified = false
                    statusMessage = "Enter the registered business number."
                } else {
                    val credentials = DeviceCredentialStore.load(applicationContext)

                    if (credentials == null) {
                        isVerified = false
                        // This wording differs from the helper callbacks' "no longer authorized"
                        // message for the same missing-credentials case.
                        statusMessage = "Secure device credentials are unavailable."
                    } else {
                        isChecking = true
                        isVerified = false
                        statusMessage = null

                        // The first request sends only the typed number. The SIM is read only
                        // after the server confirms that number belongs to this employee.
                        DeviceRegisteredNumberCheckApi.check(
                            deviceToken = credentials.deviceToken,
                            phoneNumber = enteredNumber
                        ) { result ->
                            isChecking = false

                            when (result) {
                                DeviceRegisteredNumberCheckApi.Result.Match -> {
                                    // Runs the local SIM check synchronously inside the server
                                    // callback, against the number the server just accepted.
                                    when (
                                        val simVerification = SelectedSimNumberVerifier.verify(
                                            context = applicationContext,
                                            selectedSimSlot = selectedSimSlot,
                                            registeredNumber = enteredNumber
                                        )
                                    ) {
                                        is SelectedSimNumberVerifier.Result.Match -> {
                                            // Starts the second, two-number server check.
                                            // isVerified stays false until that request also
                                            // returns Match.
                                            verifySelectedSimNumber(simVerification.selectedSimPhoneNumber)
                                        }

                                        SelectedSimNumberVerifier.Result.NumberUnavailable -> {
                                            // Falls back to the call-account check when the SIM's
                                            // number cannot be read. A Match there proceeds to
                                            // onVerified at once.
                                            verifyCallAccount()
                                        }

                                        SelectedSimNumberVerifier.Result.Mismatch -> {
                                            isVerified = false
                                            statusMessage =
                                                "The selected SIM does not contain the registered business number. Please select the correct SIM."
                                        }

                                        SelectedSimNumberVerifier.Result.PermissionRequired -> {
                                            isVerified = false
                                            statusMessage =
                                                "Phone permission is required before the selected SIM can be checked."

                                            // Shows the system permission dialog. The outcome
                                            // arrives in phonePermissionLauncher's callback, which
                                            // repeats the SIM check on a grant.
                                            phonePermissionLauncher.launch(
                                                Manifest.permission.READ_PHONE_STATE
                                            )
                                        }

                                        SelectedSimNumberVerifier.Result.SimUnavailable -> {
                                            isVerified = false
                                            statusMessage =
                                                "The selected SIM is not currently available. Please select an active SIM."
                                        }
                                    }
                                }

                                // The server's verdict on the typed number alone. No SIM check is
                                // attempted after a Mismatch.
                                DeviceRegisteredNumberCheckApi.Result.Mismatch -> {
                                    isVerified = false
                                    statusMessage =
                                        "This number does not match the business number registered for this employee."
                                }

                                DeviceRegisteredNumberCheckApi.Result.RegisteredNumberMissing -> {
                                    isVerified = false
                                    statusMessage =
                                        "No business number is registered for this employee in the web app."
                                }

                                DeviceRegisteredNumberCheckApi.Result.Unauthenticated -> {
                                    isVerified = false
                                    statusMessage = "This device is no longer authorized."
                                }

                                is DeviceRegisteredNumberCheckApi.Result.Failure -> {
                                    isVerified = false
                                    statusMessage = result.message
                                }
                            }
                        }
                    }
                }
            }
        }

        // Shares onCheckClick for both the first check and continuing after verification. It is
        // disabled while any request is in flight.
        Button(
            onClick = onCheckClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !isChecking,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = VerifyRed,
                contentColor = Color.White
            )
        ) {
            // The spinner replaces the label for the whole checking period, including the gap
            // between the first and second server checks.
            if (isChecking) {
                CircularProgressIndicator(
                    modifier = Modifier.height(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                // The label follows isVerified, which switches the button to "Continue
                // Registration" after a Match.
                Text(
                    text = if (isVerified) "Continue Registration" else "Check Number",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Passes onChangeSim straight through without touching local state. It is disabled while a
        // check is running, so the slot cannot change mid-request.
        OutlinedButton(
            onClick = onChangeSim,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !isChecking,
            shape = RoundedCornerShape(10.dp)
        ) {
            Text(
                text = "Select Another SIM",
                color = VerifyRed,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Spacer(modifier = Modifier.height(18.dp))

        // Explains to the user the fallback that verifyCallAccount carries out when the SIM number
        // cannot be read.
        Text(
            text = "The entered number must match the employee record and the selected SIM. If Android cannot expose the SIM number, Call Log Verification will be used.",
            color = VerifySecondary,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }
}
