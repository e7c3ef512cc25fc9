/*
 * Maps a SIM slot to the one call-capable telecom phone account tied to the subscription in that
 * slot, and returns that account's component name and id. It checks the slot range and
 * READ_PHONE_STATE first, then requires exactly one active subscription in the slot. Next it keeps
 * only the phone accounts whose network specifier equals that subscription's id. Zero or several
 * matches at any step give Unavailable rather than a guess.
 */
package com.weltetec.calltracking.telecom

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

object BusinessTelecomIdentityResolver {

    data class Identity(
        val phoneAccountComponentName: String,
        val phoneAccountId: String
    )

    sealed interface ResolveResult {
        data class Success(val identity: Identity) : ResolveResult
        data object PermissionRequired : ResolveResult
        data object Unavailable : ResolveResult
    }

    private const val MAX_IDENTITY_LENGTH = 512

    fun resolve(context: Context, simSlot: Int): ResolveResult {
        // Only slots 0 and 1 are accepted. Any other slot is rejected before the permission check.
        if (simSlot != 0 && simSlot != 1) return ResolveResult.Unavailable
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return ResolveResult.PermissionRequired
        }

        return try {
            val appContext = context.applicationContext
            val subscriptionManager = appContext.getSystemService(SubscriptionManager::class.java)
            // Zero subscriptions, or more than one, in the slot gives Unavailable. The return
            // inside let exits resolve itself.
            val subscription = subscriptionManager.activeSubscriptionInfoList
                .orEmpty()
                .filter { it.simSlotIndex == simSlot }
                .let { matches -> if (matches.size == 1) matches.single() else return ResolveResult.Unavailable }

            val telecomManager = appContext.getSystemService(TelecomManager::class.java)
            val telephonyManager = appContext.getSystemService(TelephonyManager::class.java)
            val identities = telecomManager.callCapablePhoneAccounts
                .mapNotNull { accountHandle ->
                    // The account's network specifier carries its subscription id.
                    val accountSubscription = telephonyManager
                        .createForPhoneAccountHandle(accountHandle)
                        ?.networkSpecifier
                        ?.toIntOrNull()
                        ?: return@mapNotNull null
                    if (accountSubscription != subscription.subscriptionId) return@mapNotNull null
                    val component = accountHandle.componentName
                        .flattenToString()
                        .trim()
                    val accountId = accountHandle.id.trim()
                    // Checked after trimming. Blank values and values longer than 512 characters
                    // are rejected, which also bounds the input the fingerprint hashes.
                    if (
                        component.isBlank() ||
                        accountId.isBlank() ||
                        component.length > MAX_IDENTITY_LENGTH ||
                        accountId.length > MAX_IDENTITY_LENGTH
                    ) {
                        null
                    } else {
                        Identity(component, accountId)
                    }
                }
                .distinct()

            if (identities.size != 1) return ResolveResult.Unavailable
            ResolveResult.Success(identities.single())
        } catch (e: SecurityException) {
            ResolveResult.PermissionRequired
        } catch (e: Exception) {
            ResolveResult.Unavailable
        }
    }
}
