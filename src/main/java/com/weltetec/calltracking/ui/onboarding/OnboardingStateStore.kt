/*
 * Keeps onboarding progress in one private SharedPreferences file: a completion flag, the business
 * SIM slot (0 or 1), number and binding verification flags, and a 64-character hex telecom
 * identity fingerprint. Clearing either verification, or saving a different SIM slot over a valid
 * stored one, resets both verification flags and the completion flag and removes the fingerprint.
 * Writes use apply, so readers in the same process see new values at once while the disk write
 * happens asynchronously.
 */
package com.weltetec.calltracking.ui.onboarding

import android.content.Context

object OnboardingStateStore {
    private const val PREFS_NAME = "weltetec_call_tracking_onboarding"
    private const val KEY_ONBOARDING_COMPLETE = "onboarding_complete"
    private const val KEY_BUSINESS_SIM_SLOT = "business_sim_slot"
    private const val KEY_BUSINESS_NUMBER_VERIFIED = "business_number_verified"
    private const val KEY_BUSINESS_BINDING_VERIFIED = "business_binding_verified"
    private const val KEY_BUSINESS_TELECOM_IDENTITY_FINGERPRINT =
        "business_telecom_identity_fingerprint"

    fun isComplete(context: Context): Boolean =
        preferences(context).getBoolean(KEY_ONBOARDING_COMPLETE, false)

    fun markComplete(context: Context) {
        preferences(context).edit()
            .putBoolean(KEY_ONBOARDING_COMPLETE, true)
            .apply()
    }

    fun saveBusinessSimSlot(context: Context, simSlot: Int) {
        // Any slot other than 0 or 1 throws IllegalArgumentException before anything is written.
        require(simSlot == 0 || simSlot == 1)

        val preferences = preferences(context)
        // previous is null when no slot was stored or the stored one is invalid, so a first save,
        // or one over a bad value, keeps the existing verification state.
        val previous = if (preferences.contains(KEY_BUSINESS_SIM_SLOT)) {
            preferences.getInt(KEY_BUSINESS_SIM_SLOT, -1)
                .takeIf { it == 0 || it == 1 }
        } else {
            null
        }

        preferences.edit().run {
            putInt(KEY_BUSINESS_SIM_SLOT, simSlot)
            // Switching to a different SIM invalidates any earlier verification
            if (previous != null && previous != simSlot) {
                putBoolean(KEY_BUSINESS_NUMBER_VERIFIED, false)
                putBoolean(KEY_BUSINESS_BINDING_VERIFIED, false)
                putBoolean(KEY_ONBOARDING_COMPLETE, false)
                remove(KEY_BUSINESS_TELECOM_IDENTITY_FINGERPRINT)
            }
            apply()
        }
    }

    fun businessSimSlot(context: Context): Int? {
        val preferences = preferences(context)
        if (!preferences.contains(KEY_BUSINESS_SIM_SLOT)) return null

        // The -1 default never reaches callers, because values outside 0 and 1 read as null, the
        // same as unset.
        val simSlot = preferences.getInt(KEY_BUSINESS_SIM_SLOT, -1)
        return simSlot.takeIf { it == 0 || it == 1 }
    }

    fun markBusinessNumberVerified(context: Context) {
        preferences(context).edit()
            .putBoolean(KEY_BUSINESS_NUMBER_VERIFIED, true)
            .apply()
    }

    fun isBusinessNumberVerified(context: Context): Boolean =
        preferences(context).getBoolean(KEY_BUSINESS_NUMBER_VERIFIED, false)

    fun clearBusinessNumberVerification(context: Context) {
        // Clearing the number also clears binding and completion, so isComplete returns false
        // until onboarding is marked complete again.
        preferences(context).edit()
            .putBoolean(KEY_BUSINESS_NUMBER_VERIFIED, false)
            .putBoolean(KEY_BUSINESS_BINDING_VERIFIED, false)
            .putBoolean(KEY_ONBOARDING_COMPLETE, false)
            .remove(KEY_BUSINESS_TELECOM_IDENTITY_FINGERPRINT)
            .apply()
    }

    fun markBusinessBindingVerified(
        context: Context,
        simSlot: Int,
        identityFingerprint: String,
    ) {
        require(simSlot == 0 || simSlot == 1)
        // Normalizing first lets padded or uppercase hex pass the check below, and the normalized
        // form is what gets stored.
        val normalizedFingerprint = identityFingerprint.trim().lowercase()
        // Fingerprint must be 64 lowercase hex characters
        require(normalizedFingerprint.length == 64 && normalizedFingerprint.all { it in '0'..'9' || it in 'a'..'f' })

        // The slot is written directly here, without the reset that saveBusinessSimSlot does on a
        // slot change, so binding to a different slot keeps the number-verified and completion
        // flags.
        preferences(context).edit()
            .putInt(KEY_BUSINESS_SIM_SLOT, simSlot)
            .putBoolean(KEY_BUSINESS_BINDING_VERIFIED, true)
            .putString(
                KEY_BUSINESS_TELECOM_IDENTITY_FINGERPRINT,
                normalizedFingerprint,
            )
            .apply()
    }

    fun clearBusinessBindingVerification(context: Context) {
        // Clears the same four entries as clearBusinessNumberVerification and leaves the SIM slot
        // in place.
        preferences(context).edit()
            .putBoolean(KEY_BUSINESS_BINDING_VERIFIED, false)
            .putBoolean(KEY_BUSINESS_NUMBER_VERIFIED, false)
            .putBoolean(KEY_ONBOARDING_COMPLETE, false)
            .remove(KEY_BUSINESS_TELECOM_IDENTITY_FINGERPRINT)
            .apply()
    }

    fun isBusinessBindingVerified(context: Context): Boolean =
        preferences(context).getBoolean(KEY_BUSINESS_BINDING_VERIFIED, false)

    /**
     * Reads are normalized the same way as writes. A stored value that is not 64 characters long
     * after trimming returns null, and only its length is checked here.
     */
    fun businessTelecomIdentityFingerprint(context: Context): String? =
        preferences(context).getString(
            KEY_BUSINESS_TELECOM_IDENTITY_FINGERPRINT,
            null,
        )?.trim()?.lowercase()?.takeIf { it.length == 64 }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
