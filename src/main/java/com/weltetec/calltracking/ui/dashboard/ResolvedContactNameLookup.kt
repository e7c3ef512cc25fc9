package com.weltetec.calltracking.ui.dashboard

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/** Looks up the contact name for a phone number; run inside a coroutine scope. */
internal class ResolvedContactNameLookup(
    private val context: Context,
    private val phoneNumber: String,
) : suspend (CoroutineScope) -> String? {
    override suspend operator fun invoke(scope: CoroutineScope): String? = lookupContactName(context, phoneNumber)
}
