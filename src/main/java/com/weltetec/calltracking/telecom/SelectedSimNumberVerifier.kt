/*
 * Checks whether the phone number reported for the SIM in a chosen slot matches a registered
 * number, returning one of five Result cases. It first requires READ_PHONE_STATE, then finds the
 * active subscription whose slot index equals the chosen slot, reads that subscription's line
 * number, and compares both numbers after digit-only normalization.
 */
package com.weltetec.calltracking.telecom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

object SelectedSimNumberVerifier {
    fun verify(
        context: Context,
        selectedSimSlot: Int,
        registeredNumber: String,
    ): Result {
        // SecurityException from the subscription and number lookups below is also mapped to
        // PermissionRequired.
        if (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return Result.PermissionRequired
        }

        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
        val selectedSubscription = try {
            // A null subscription list and a missing slot both give null here, which becomes
            // SimUnavailable.
            subscriptionManager.activeSubscriptionInfoList
                ?.firstOrNull { subscription -> subscription.simSlotIndex == selectedSimSlot }
        } catch (_: SecurityException) {
            return Result.PermissionRequired
        }

        if (selectedSubscription == null) {
            return Result.SimUnavailable
        }

        // Scoping to the subscription makes line1Number come from the selected SIM.
        val subscriptionTelephonyManager = context
            .getSystemService(TelephonyManager::class.java)
            .createForSubscriptionId(selectedSubscription.subscriptionId)

        // The SecurityException catch comes first because the broader Exception catch would
        // swallow it; other failures and null or blank numbers end in NumberUnavailable.
        val selectedSimPhoneNumber = try {
            subscriptionTelephonyManager.line1Number?.trim()?.takeIf { it.isNotBlank() }
        } catch (_: SecurityException) {
            return Result.PermissionRequired
        } catch (_: Exception) {
            null
        } ?: return Result.NumberUnavailable

        val registeredComparable = normalizeForComparison(registeredNumber)
        val selectedSimComparable = normalizeForComparison(selectedSimPhoneNumber)

        // Null means a number had no digits at all.
        if (registeredComparable == null || selectedSimComparable == null) {
            return Result.NumberUnavailable
        }

        // Example: "+91 98765 43210" and "09876543210" both reduce to "9876543210" and match;
        // Match returns the trimmed SIM number, not its normalized form.
        return if (registeredComparable == selectedSimComparable) {
            Result.Match(selectedSimPhoneNumber = selectedSimPhoneNumber)
        } else {
            Result.Mismatch
        }
    }

    // Keeps only digits and compares the last 10, so country prefixes don't matter.
    private fun normalizeForComparison(rawNumber: String): String? {
        val digitsOnly = rawNumber.filter(Char::isDigit)
        if (digitsOnly.isBlank()) return null

        // Numbers shorter than 10 digits are compared in full, so "12345" matches only another
        // "12345".
        return if (digitsOnly.length >= 10) {
            digitsOnly.takeLast(10)
        } else {
            digitsOnly
        }
    }

    sealed interface Result {
        data class Match(val selectedSimPhoneNumber: String) : Result
        data object Mismatch : Result
        data object SimUnavailable : Result
        data object NumberUnavailable : Result
        data object PermissionRequired : Result
    }
}
