package com.weltetec.calltracking.calllog

import android.provider.CallLog
import com.weltetec.calltracking.telecom.BusinessTelecomIdentityResolver

object CallLogEligibility {
    /**
     * Eligible only if the call went through the business phone account and has a known direction.
     * Component name and ID are trimmed before comparing. With no tracking start, every date
     * passes. A call starting exactly at the tracking start counts.
     */
    fun isEligible(
        phoneAccountComponentName: String?,
        phoneAccountId: String?,
        callLogType: Int,
        startedAtMillis: Long,
        businessIdentity: BusinessTelecomIdentityResolver.Identity,
        trackingStartAtMillis: Long?,
    ): Boolean =
        phoneAccountComponentName != null &&
            phoneAccountId != null &&
            phoneAccountComponentName.trim() == businessIdentity.phoneAccountComponentName &&
            phoneAccountId.trim() == businessIdentity.phoneAccountId &&
            direction(callLogType) != null &&
            (trackingStartAtMillis == null || startedAtMillis >= trackingStartAtMillis)

    /**
     * Any type other than incoming, outgoing or missed maps to null, which makes the call
     * ineligible.
     */
    fun direction(callLogType: Int): CallLogReader.CallDirection? = when (callLogType) {
        CallLog.Calls.INCOMING_TYPE -> CallLogReader.CallDirection.INCOMING
        CallLog.Calls.OUTGOING_TYPE -> CallLogReader.CallDirection.OUTGOING
        CallLog.Calls.MISSED_TYPE -> CallLogReader.CallDirection.MISSED
        else -> null
    }
}
