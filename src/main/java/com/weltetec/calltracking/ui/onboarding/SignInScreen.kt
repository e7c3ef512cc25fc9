/*
 * Renders an onboarding screen where a phone is enrolled by typing a one-time code and exchanging
 * it for device credentials. Keystrokes pass through sanitizeEnrollmentCodeInput into remembered
 * state, and the stored value stays unhyphenated. On submit, formatEnrollmentCodeForSubmission
 * groups that value into hyphenated blocks for DeviceEnrollmentApi.enroll. A success result is
 * written to DeviceCredentialStore before onSignedIn runs, so navigation only follows a completed
 * save. The three state values code, isSubmitting and errorMessage together drive field
 * enablement, the button spinner and the error line.
 */
package com.weltetec.calltracking.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weltetec.calltracking.network.DeviceEnrollmentApi
import com.weltetec.calltracking.security.DeviceCredentialStore

/**
 * Screen palette reused by the texts, the field borders and cursor, the button and the help card,
 * so one change here restyles every use.
 */
private val SignInPrimaryRed = Color(0xFFD63D41)
private val SignInPrimaryDark = Color(0xFF2A2728)
private val SignInPrimaryText = Color(0xFF17181C)
private val SignInSecondaryText = Color(0xFF667085)
private val SignInBorder = Color(0xFFE4E7EC)
private val SignInSoftBackground = Color(0xFFF7F8FA)

/**
 * Uppercases the input, keeps only letters and digits and limits it to 16 characters.
 */
private fun sanitizeEnrollmentCodeInput(input: String): String {
    // Example: "ab-12 cd" becomes "AB-12 CD", then "AB12CD", and take(16) leaves it unchanged;
    // isLetterOrDigit also admits non-ASCII letters and digits.
    return input
        .uppercase()
        .filter { it.isLetterOrDigit() }
        .take(16)
}

/**
 * Splits into groups of four and joins them with hyphens, so "ABCD1234EF" becomes "ABCD-1234-EF"
 * and a full 16-character code yields four groups with three hyphens.
 */
private fun formatEnrollmentCodeForSubmission(raw: String): String {
    return raw.chunked(4).joinToString("-")
}

@Composable
fun SignInScreen(
    logoPainter: Painter,
    onSignedIn: () -> Unit
) {
    // The application context is captured for the credential save in the enrollment callback, so
    // that callback holds no Activity reference even if it runs after this screen leaves
    // composition.
    val context = LocalContext.current.applicationContext
    // These values use remember, not rememberSaveable, so they survive recomposition but reset to
    // empty, idle and no error when the composition is recreated.
    var code by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // background comes before systemBarsPadding so white also fills behind the system bars, and
    // verticalScroll comes before padding so the inner margin scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Image(
            painter = logoPainter,
            contentDescription = "Weltetec Call Tracking Pro",
            modifier = Modifier
                .fillMaxWidth()
                .height(90.dp),
            contentScale = ContentScale.Fit
        )

        Spacer(modifier = Modifier.height(34.dp))
        Text(
            text = "Sign In",
            color = SignInPrimaryDark,
            fontSize = 27.sp,
            lineHeight = 32.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif
        )

        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = "Connect this phone securely to your Weltetec Call Tracking workspace.",
            color = SignInSecondaryText,
            fontSize = 15.sp,
            lineHeight = 23.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif
        )

        Spacer(modifier = Modifier.height(28.dp))
        Text(
            text = "Enrollment code",
            color = SignInPrimaryText,
            fontSize = 15.sp,
            lineHeight = 23.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif
        )

        Spacer(modifier = Modifier.height(8.dp))
        // The state holds only the raw sanitized code, and EnrollmentCodeVisualTransformation
        // changes only how it is shown; the field locks while a request is in flight so the code
        // cannot change mid-submit.
        OutlinedTextField(
            value = code,
            onValueChange = { code = sanitizeEnrollmentCodeInput(it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSubmitting,
            placeholder = {
            },
            visualTransformation = EnrollmentCodeVisualTransformation,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                disabledContainerColor = Color.White,
                cursorColor = SignInPrimaryRed,
                focusedBorderColor = SignInPrimaryRed,
                unfocusedBorderColor = SignInBorder
            )
        )

        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "Enter the one-time enrollment code generated by your administrator.",
            color = SignInSecondaryText,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif
        )

        // The error line exists only while errorMessage is non-null, so clearing it at submit
        // start removes both the text and its spacer.
        errorMessage?.let { message ->
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = message,
                color = SignInPrimaryRed,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif
            )
        }

        Spacer(modifier = Modifier.height(28.dp))
        // The lambda is cached per context and onSignedIn, but it reads code and writes the other
        // values through their state delegates, so a click always sees the current text, not the
        // text at the time it was remembered.
        val submitEnrollment = remember(context, onSignedIn) {
            {
                // Sanitizing strips whitespace, so this blank check is in effect an empty check,
                // and an empty code never reaches the network.
                if (code.isBlank()) {
                    errorMessage = "Enter your enrollment code."
                } else {
                    // Setting this first disables both the field and the button, which blocks a
                    // second enrollment for the same code while the first is still pending.
                    isSubmitting = true
                    errorMessage = null
                    // The server receives the hyphenated form, for example "ABCD-1234-EFGH-5678",
                    // while the text field keeps the plain sixteen characters.
                    DeviceEnrollmentApi.enroll(formatEnrollmentCodeForSubmission(code)) { result ->
                        when (result) {
                            is DeviceEnrollmentApi.EnrollmentResult.Success -> {
                                // If save throws, the code is not cleared and onSignedIn is not
                                // called, so the user stays on this screen with a message saying
                                // enrollment already succeeded on the server.
                                try {
                                    // Store credentials before granting app access.
                                    DeviceCredentialStore.save(
                                        context = context,
                                        devicePublicId = result.devicePublicId,
                                        deviceToken = result.deviceToken,
                                        employeeName = result.employeeName,
                                        employeeCode = result.employeeCode
                                    )
                                    code = ""
                                    errorMessage = null
                                    onSignedIn()
                                } catch (error: Exception) {
                                    errorMessage = "Device enrollment succeeded, but secure credential storage failed. Do not generate another enrollment code."
                                } finally {
                                    // Running in finally means the button and field unlock after a
                                    // save both on success and on failure, so the screen never
                                    // stays stuck in its submitting state.
                                    isSubmitting = false
                                }
                            }
                            is DeviceEnrollmentApi.EnrollmentResult.Failure -> {
                                // On failure the typed code is kept so the user can correct or
                                // retry it, and the server-supplied message replaces any earlier
                                // error.
                                errorMessage = result.message
                                isSubmitting = false
                            }
                        }
                    }
                }
            }
        }

        // The button shares isSubmitting with the field, so while a request runs it shows
        // disabledContainerColor along with the spinner below.
        Button(
            onClick = submitEnrollment,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !isSubmitting,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = SignInPrimaryRed,
                contentColor = Color.White,
                disabledContainerColor = Color(0xFFA8ADB5)
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 0.dp,
                pressedElevation = 0.dp
            )
        ) {
            // The spinner takes the label's place inside the fixed 56dp button, so the button
            // height does not change between states.
            if (isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier.height(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "Sign In",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.SansSerif
                    )
                    // A Spacer with horizontal padding of 5dp has a width of 10dp, which sets the
                    // gap between the two texts in the row.
                    Spacer(modifier = Modifier.padding(horizontal = 5.dp))
                    Text(
                        text = "",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily.SansSerif
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(26.dp))
        // The rounded background is applied before the inner padding, so the soft card color fills
        // the padded area around the help text.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(SignInSoftBackground, RoundedCornerShape(12.dp))
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Where do I get the code?",
                color = SignInPrimaryText,
                fontSize = 15.sp,
                lineHeight = 23.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Your administrator generates the enrollment code from the Weltetec Call Tracking web dashboard.",
                color = SignInSecondaryText,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif
            )
        }

        Spacer(modifier = Modifier.height(20.dp))
        // The footer line fills the width so its text wraps within the screen margins instead of
        // sizing to its content.
        Text(
            text = "One-time enrollment - Secure device authentication",
            modifier = Modifier.fillMaxWidth(),
            color = SignInSecondaryText,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif
        )
        // The trailing spacer keeps an 18dp gap below the footer when the column is scrolled to
        // its end.
        Spacer(modifier = Modifier.height(18.dp))
    }
}
