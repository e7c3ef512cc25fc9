/*
 * Keeps a locally stored business-SIM binding in step with the telecom identity currently on the
 * device and with the server's decision. The two local checks re-resolve the identity for the
 * stored SIM slot and compare its fingerprint with the one saved in OnboardingStateStore.
 * submitCurrentEvidence sends the raw identity to the server, and applyServerAuthority then stores
 * or clears the verification before the caller is told the result. The fingerprint is the shared
 * key, so a stored value and a compared value only match when both come from the same fingerprint
 * function.
 */
package com.weltetec.calltracking.telecom

import android.content.Context
import com.weltetec.calltracking.compliance.BusinessSimAlert
import com.weltetec.calltracking.network.DeviceBindingEvidenceApi
import com.weltetec.calltracking.security.DeviceCredentialStore
import com.weltetec.calltracking.ui.onboarding.OnboardingStateStore
import java.security.MessageDigest
import java.util.Locale

object BusinessTelecomBindingCoordinator {

    /**
     * Produced only by currentBindingStatus, which reports the state without changing anything
     * that is stored.
     */
    enum class BindingStatus {
        NOT_CONFIGURED,
        VERIFIED,
        SIM_CHANGED,
        SIM_MISSING,
        PERMISSION_REQUIRED
    }

    sealed interface Result {
        data object NoDeviceCredentials : Result
        data object BusinessSimNotConfigured : Result
        data object PermissionRequired : Result
        data object TelecomUnavailable : Result
        data class Submitted(val serverResult: DeviceBindingEvidenceApi.SubmitResult) : Result
    }

    /**
     * Returns true only when the verified flag, a slot and a stored fingerprint all exist and the
     * freshly resolved identity hashes to that fingerprint. A missing slot or fingerprint clears
     * the flag. A mismatch clears the flag and raises the SIM_CHANGED alert, while a match clears
     * any alert. PermissionRequired and Unavailable return false but leave stored state intact, so
     * a SIM that is briefly absent does not erase the verification.
     */
    fun isCurrentBindingLocallyVerified(context: Context): Boolean {
        val appContext = context.applicationContext
        if (!OnboardingStateStore.isBusinessBindingVerified(appContext)) return false

        // A verified flag with no slot or fingerprint is inconsistent, so it is cleared and later
        // calls stop at the first check.
        val businessSimSlot = OnboardingStateStore.businessSimSlot(appContext) ?: run {
            OnboardingStateStore.clearBusinessBindingVerification(appContext)
            return false
        }
        val storedFingerprint = OnboardingStateStore.businessTelecomIdentityFingerprint(appContext) ?: run {
            OnboardingStateStore.clearBusinessBindingVerification(appContext)
            return false
        }
        return when (val result = BusinessTelecomIdentityResolver.resolve(appContext, businessSimSlot)) {
            is BusinessTelecomIdentityResolver.ResolveResult.Success ->
                if (fingerprint(result.identity) == storedFingerprint) {
                    BusinessSimAlert.clear(appContext)
                    true
                } else {
                    OnboardingStateStore.clearBusinessBindingVerification(appContext)
                    BusinessSimAlert.show(appContext, BusinessSimAlert.Reason.SIM_CHANGED)
                    false
                }
            BusinessTelecomIdentityResolver.ResolveResult.PermissionRequired -> false
            BusinessTelecomIdentityResolver.ResolveResult.Unavailable -> false
        }
    }

    /**
     * The callback fires exactly once. On the early exits it fires before this method returns.
     * Otherwise it fires from the submit completion, after the server's result has already been
     * applied to local state.
     */
    fun submitCurrentEvidence(context: Context, callback: (Result) -> Unit) {
        val appContext = context.applicationContext
        val credentials = DeviceCredentialStore.load(appContext) ?: run {
            callback(Result.NoDeviceCredentials)
            return
        }
        val businessSimSlot = OnboardingStateStore.businessSimSlot(appContext) ?: run {
            callback(Result.BusinessSimNotConfigured)
            return
        }
        val resolved = BusinessTelecomIdentityResolver.resolve(appContext, businessSimSlot)
        if (resolved == BusinessTelecomIdentityResolver.ResolveResult.PermissionRequired) {
            callback(Result.PermissionRequired)
            return
        }
        if (resolved == BusinessTelecomIdentityResolver.ResolveResult.Unavailable) {
            callback(Result.TelecomUnavailable)
            return
        }
        // The cast holds because the other two ResolveResult variants have already returned above.
        val success = resolved as BusinessTelecomIdentityResolver.ResolveResult.Success
        // Computed before the network call, so the fingerprint stored on success describes the
        // identity that was actually submitted, even if the SIM changes while the request is
        // pending.
        val evidenceFingerprint = fingerprint(success.identity)
        DeviceBindingEvidenceApi.submit(
            credentials.deviceToken,
            success.identity.phoneAccountComponentName,
            success.identity.phoneAccountId
        ) { result ->
            applyServerAuthority(
                appContext = appContext,
                businessSimSlot = businessSimSlot,
                localFingerprint = evidenceFingerprint,
                serverResult = result
            )
            // Invoked after applyServerAuthority, so a caller that reads OnboardingStateStore
            // inside the callback sees the updated verification.
            callback(Result.Submitted(result))
        }
    }

    /**
     * The server is authoritative: only a Success whose status is "verified" stores the binding.
     * Definitive rejections clear it, and transport failures leave it untouched.
     */
    private fun applyServerAuthority(
        appContext: Context,
        businessSimSlot: Int,
        localFingerprint: String,
        serverResult: DeviceBindingEvidenceApi.SubmitResult
    ) {
        when (serverResult) {
            is DeviceBindingEvidenceApi.SubmitResult.Success -> {
                // Trimmed and lowercased with Locale.ROOT, so " Verified " matches. A null status
                // or any other text clears the verification.
                if (serverResult.bindingStatus?.trim()?.lowercase(Locale.ROOT) == "verified") {
                    OnboardingStateStore.markBusinessBindingVerified(
                        appContext,
                        businessSimSlot,
                        localFingerprint
                    )
                } else {
                    OnboardingStateStore.clearBusinessBindingVerification(appContext)
                }
            }
            // These server answers are definitive, so any earlier local verification is dropped.
            DeviceBindingEvidenceApi.SubmitResult.Unauthenticated,
            DeviceBindingEvidenceApi.SubmitResult.TrackedNumberNotAssigned,
            DeviceBindingEvidenceApi.SubmitResult.EvidenceRejected -> {
                OnboardingStateStore.clearBusinessBindingVerification(appContext)
            }
            // Transient failures keep the existing local verification state.
            is DeviceBindingEvidenceApi.SubmitResult.Failure -> Unit
        }
    }

    /**
     * Makes the same checks as isCurrentBindingLocallyVerified but neither clears state nor shows
     * or hides alerts, so it can be polled freely. Unavailable maps to SIM_MISSING.
     */
    fun currentBindingStatus(context: Context): BindingStatus {
        val appContext = context.applicationContext
        if (!OnboardingStateStore.isBusinessBindingVerified(appContext)) return BindingStatus.NOT_CONFIGURED
        val businessSimSlot = OnboardingStateStore.businessSimSlot(appContext) ?: return BindingStatus.NOT_CONFIGURED
        val storedFingerprint = OnboardingStateStore.businessTelecomIdentityFingerprint(appContext)
            ?: return BindingStatus.NOT_CONFIGURED
        return when (val result = BusinessTelecomIdentityResolver.resolve(appContext, businessSimSlot)) {
            is BusinessTelecomIdentityResolver.ResolveResult.Success ->
                if (fingerprint(result.identity) == storedFingerprint) {
                    BindingStatus.VERIFIED
                } else {
                    BindingStatus.SIM_CHANGED
                }
            BusinessTelecomIdentityResolver.ResolveResult.PermissionRequired -> BindingStatus.PERMISSION_REQUIRED
            BusinessTelecomIdentityResolver.ResolveResult.Unavailable -> BindingStatus.SIM_MISSING
        }
    }

    // Lowercase hex SHA-256 over the length-prefixed component name and account id.
    private fun fingerprint(identity: BusinessTelecomIdentityResolver.Identity): String {
        // The length prefixes keep the encoding unambiguous. For example, component "a|b" with id
        // "c" gives "3:a|b|1:c", whereas component "a" with id "b|c" gives "1:a|3:b|c", so the two
        // never hash alike.
        val material = buildString {
            append(identity.phoneAccountComponentName.length)
            append(':')
            append(identity.phoneAccountComponentName)
            append('|')
            append(identity.phoneAccountId.length)
            append(':')
            append(identity.phoneAccountId)
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
        return buildString(digest.size * 2) {
            for (byte in digest) {
                // Kotlin's Byte is signed, so masking maps it to 0..255. For example, byte -1
                // becomes 255, which produces "ff".
                val value = byte.toInt() and 0xff
                append("0123456789abcdef"[value ushr 4])
                append("0123456789abcdef"[value and 0x0f])
            }
        }
    }
}
