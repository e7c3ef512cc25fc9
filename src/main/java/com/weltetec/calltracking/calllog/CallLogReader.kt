/*
 * Reads Android's call log through the content provider and turns rows into LocalCallRecord values
 * tied to the business SIM's phone account. Every full-row query sends its cursor rows through
 * eligibleRecord, which drops rows with no phone account, rows CallLogEligibility rejects, and
 * rows with no mapped direction. Callers get an Identity from resolveBusinessIdentity, then page
 * forward by _id, read ranges, count, or look up single calls. maxRowId gives the current top _id
 * for a starting pointer. Each reader checks READ_CALL_LOG first and turns provider errors into a
 * PermissionRequired or Failure result, or null, instead of throwing.
 */
package com.weltetec.calltracking.calllog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.weltetec.calltracking.security.DeviceCredentialStore
import com.weltetec.calltracking.telecom.BusinessTelecomIdentityResolver
import com.weltetec.calltracking.ui.onboarding.OnboardingStateStore

object CallLogReader {
    /**
     * Shared by every full-row query. Columns resolves its indexes against this array, so a
     * required column missing here makes Columns throw, and the caller's catch turns that into
     * Failure or null. CACHED_NAME is the one column looked up as optional.
     */
    private val PROJECTION = arrayOf(
        CallLog.Calls._ID,
        CallLog.Calls.NUMBER,
        CallLog.Calls.CACHED_NAME,
        CallLog.Calls.TYPE,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
        CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
        CallLog.Calls.PHONE_ACCOUNT_ID
    )

    sealed interface ReadResult {
        data class Success(val calls: List<LocalCallRecord>) : ReadResult
        data object PermissionRequired : ReadResult
        data class Failure(val message: String) : ReadResult
    }

    /**
     * scannedThroughId is the _id of the last row read, eligible or not, so passing it back as
     * afterId skips rows that were already rejected. reachedEnd is true when no rows remained
     * after it at query time.
     */
    data class Page(
        val calls: List<LocalCallRecord>,
        val scannedThroughId: Long,
        val reachedEnd: Boolean
    )

    sealed interface PageResult {
        data class Success(val page: Page) : PageResult
        data object PermissionRequired : PageResult
        data class Failure(val message: String) : PageResult
    }

    /**
     * phoneNumber is an empty string when the provider stores no number. The account fields hold
     * trimmed copies of the provider values.
     */
    data class LocalCallRecord(
        val callLogId: Long,
        val phoneNumber: String,
        val direction: CallDirection,
        val startedAtMillis: Long,
        val durationSeconds: Long,
        val phoneAccountComponentName: String,
        val phoneAccountId: String,
        /** CallLog CACHED_NAME when Android itself provides it; absent name stays absent. */
        val cachedContactName: String? = null
    )

    /**
     * Rows whose TYPE CallLogEligibility.direction maps to none of these are dropped in
     * eligibleRecord.
     */
    enum class CallDirection { INCOMING, OUTGOING, MISSED }

    sealed interface IdentityResult {
        data class Success(val identity: BusinessTelecomIdentityResolver.Identity) : IdentityResult
        data object PermissionRequired : IdentityResult
        data class Failure(val message: String) : IdentityResult
    }

    /**
     * Without stored device credentials the calls are returned unfiltered; otherwise only
     * calls started at or after the stored tracking start are kept.
     */
    fun readRecentCalls(context: Context, maxRecords: Int? = 50): ReadResult {
        // Any exception while loading credentials is treated like having no credentials, so the
        // unfiltered path runs.
        val credentials = try {
            DeviceCredentialStore.load(context)
        } catch (_: Exception) {
            null
        } ?: return readRecentCallsUnfiltered(context, maxRecords)
        // With credentials but no stored tracking start, nothing counts as tracked yet, so an
        // empty success is returned without querying.
        val trackingStartAtMillis = TrackingEligibilityStore.load(context)
            ?: return ReadResult.Success(emptyList())
        // The start filter runs after maxRecords has been applied, newest first. For example, with
        // 50 newest eligible calls and the 10 oldest starting before the tracking start, 40 are
        // returned.
        return when (val result = readRecentCallsUnfiltered(context, maxRecords)) {
            is ReadResult.Success -> ReadResult.Success(
                result.calls.filter { call -> call.startedAtMillis >= trackingStartAtMillis }
            )
            else -> result
        }
    }

    fun resolveBusinessIdentity(context: Context): IdentityResult {
        // A missing slot is reported as Failure, not PermissionRequired, so callers do not prompt
        // for a permission grant in that case.
        val slot = OnboardingStateStore.businessSimSlot(context)
            ?: return IdentityResult.Failure("Business SIM is not configured.")
        return when (val resolved = BusinessTelecomIdentityResolver.resolve(context, slot)) {
            is BusinessTelecomIdentityResolver.ResolveResult.Success -> IdentityResult.Success(resolved.identity)
            BusinessTelecomIdentityResolver.ResolveResult.PermissionRequired -> IdentityResult.PermissionRequired
            BusinessTelecomIdentityResolver.ResolveResult.Unavailable -> IdentityResult.Failure("Unable to verify the selected business SIM.")
        }
    }

    /** Scans rows after afterId in id order until limit eligible records are collected or the rows run out. */
    fun readPageAfterId(
        context: Context,
        businessIdentity: BusinessTelecomIdentityResolver.Identity,
        trackingStartAtMillis: Long,
        afterId: Long,
        limit: Int
    ): PageResult {
        // Checked before querying. The SecurityException catch below still covers a grant revoked
        // between this check and the query.
        if (!hasCallLogPermission(context)) return PageResult.PermissionRequired
        return try {
            val eligible = mutableListOf<LocalCallRecord>()
            // Starts at afterId, so a page with no rows keeps the pointer where it was.
            var lastId = afterId
            var reachedEnd = true
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                PROJECTION,
                "${CallLog.Calls._ID} > ?",
                arrayOf(afterId.toString()),
                "${CallLog.Calls._ID} ASC"
            )?.use { cursor ->
                val columns = Columns(cursor)
                while (cursor.moveToNext()) {
                    // Updated for every row, including ones eligibleRecord rejects, so the pointer
                    // moves past them.
                    lastId = cursor.getLong(columns.id)
                    eligibleRecord(cursor, columns, businessIdentity, trackingStartAtMillis)?.let(eligible::add)
                    if (eligible.size >= limit) {
                        // isLast tells whether rows remain after the row that filled the page.
                        // Example: afterId 100, limit 2, rows 101 ineligible, then 102 and 103
                        // eligible: the scan stops at 103 and returns scannedThroughId 103, with
                        // reachedEnd true only if 103 is the last row. A limit of zero or less
                        // stops after the first row.
                        reachedEnd = cursor.isLast
                        break
                    }
                }
            } ?: return PageResult.Failure("Unable to read call history.")
            PageResult.Success(Page(eligible, lastId, reachedEnd))
        } catch (_: SecurityException) {
            PageResult.PermissionRequired
        } catch (_: Exception) {
            PageResult.Failure("Unable to read call history.")
        }
    }

    /**
     * Reads only rows that arrived after the sync pointer, newest first. Returns null when the
     * provider cannot be read.
     */
    fun readNewestAfterId(
        context: Context,
        businessIdentity: BusinessTelecomIdentityResolver.Identity,
        trackingStartAtMillis: Long,
        afterId: Long,
        limit: Int
    ): List<LocalCallRecord>? {
        // Null stands for both a missing permission and a read failure, so callers cannot tell the
        // two apart.
        if (!hasCallLogPermission(context)) return null
        return try {
            val eligible = mutableListOf<LocalCallRecord>()
            // Descending order means that once the limit is reached, the older eligible rows are
            // left out. Example: afterId 10, rows 11 to 20 all eligible, limit 3 gives 20, 19, 18.
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                PROJECTION,
                "${CallLog.Calls._ID} > ?",
                arrayOf(afterId.toString()),
                "${CallLog.Calls._ID} DESC"
            )?.use { cursor ->
                val columns = Columns(cursor)
                // The limit is tested before moveToNext, so a limit of zero or less returns an
                // empty list without reading any row.
                while (eligible.size < limit && cursor.moveToNext()) {
                    eligibleRecord(cursor, columns, businessIdentity, trackingStartAtMillis)?.let(eligible::add)
                }
            } ?: return null
            eligible
        } catch (_: Exception) {
            null
        }
    }

    /** Returns calls on the business SIM that began in [fromMillis, untilMillis], oldest first. */
    fun readEligibleCallsStartedBetween(
        context: Context,
        businessIdentity: BusinessTelecomIdentityResolver.Identity,
        trackingStartAtMillis: Long,
        fromMillis: Long,
        untilMillis: Long,
        limit: Int
    ): List<LocalCallRecord>? {
        if (!hasCallLogPermission(context)) return null
        return try {
            // The builder lambda is inline, so the return null below exits the whole function.
            // size and add act on the list being built.
            buildList {
                context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    PROJECTION,
                    "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ?",
                    arrayOf(fromMillis.toString(), untilMillis.toString()),
                    "${CallLog.Calls.DATE} ASC"
                )?.use { cursor ->
                    val columns = Columns(cursor)
                    // The limit counts kept records, not rows scanned.
                    while (size < limit && cursor.moveToNext()) {
                        val record = eligibleRecord(cursor, columns, businessIdentity, trackingStartAtMillis)
                        if (record != null) add(record)
                    }
                } ?: return null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Highest call log _id, 0 when the log is empty, or null when it cannot be read. */
    fun maxRowId(context: Context): Long? {
        if (!hasCallLogPermission(context)) return null
        return try {
            // Asks the provider for one row. Even if the parameter were not honoured, moveToFirst
            // on the descending order still reads the highest _id.
            val uri = CallLog.Calls.CONTENT_URI.buildUpon()
                .appendQueryParameter("limit", "1")
                .build()
            // If query returns null, the safe call yields null, which matches the unreadable case.
            context.contentResolver.query(
                uri,
                arrayOf(CallLog.Calls._ID),
                null,
                null,
                "${CallLog.Calls._ID} DESC"
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 0L
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Counts eligible source rows after [afterId] by scanning every row, not just the first N. */
    fun countEligibleAfterId(
        context: Context,
        businessIdentity: BusinessTelecomIdentityResolver.Identity,
        trackingStartAtMillis: Long,
        afterId: Long,
        filter: (LocalCallRecord) -> Boolean = { true }
    ): Int? {
        if (!hasCallLogPermission(context)) return null
        return try {
            var count = 0
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                PROJECTION,
                "${CallLog.Calls._ID} > ?",
                arrayOf(afterId.toString()),
                "${CallLog.Calls._ID} ASC"
            )?.use { cursor ->
                val cols = Columns(cursor)
                // No limit applies, so the cost grows with the number of rows after afterId.
                while (cursor.moveToNext()) {
                    val record = eligibleRecord(cursor, cols, businessIdentity, trackingStartAtMillis)
                    // filter only sees records that already passed eligibleRecord. The default
                    // counts every eligible record.
                    if (record != null && filter(record)) count++
                }
            } ?: return null
            count
        } catch (_: Exception) {
            null
        }
    }

    /**
     * NotFound means no row matches both the id and the start time. NotOnBusinessSim is returned
     * for any row eligibleRecord rejects, whatever CallLogEligibility bases that rejection on.
     */
    sealed interface LookupResult {
        data class Found(val call: LocalCallRecord) : LookupResult
        data object NotFound : LookupResult
        data object NotOnBusinessSim : LookupResult
        data object PermissionRequired : LookupResult
        data class Failure(val message: String) : LookupResult
    }

    /** Looks up a single call by its exact _id and start time. */
    fun readCallByIdentity(
        context: Context,
        businessIdentity: BusinessTelecomIdentityResolver.Identity,
        trackingStartAtMillis: Long,
        callLogId: Long,
        startedAtMillis: Long
    ): LookupResult {
        if (!hasCallLogPermission(context)) return LookupResult.PermissionRequired
        return try {
            // Requiring DATE to match as well means a row with the same id but a different start
            // time is reported as NotFound.
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                PROJECTION,
                "${CallLog.Calls._ID} = ? AND ${CallLog.Calls.DATE} = ?",
                arrayOf(callLogId.toString(), startedAtMillis.toString()),
                null
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return LookupResult.NotFound
                val record = eligibleRecord(cursor, Columns(cursor), businessIdentity, trackingStartAtMillis)
                    ?: return LookupResult.NotOnBusinessSim
                LookupResult.Found(record)
            } ?: LookupResult.Failure("Unable to read call history.")
        } catch (_: SecurityException) {
            LookupResult.PermissionRequired
        } catch (_: Exception) {
            LookupResult.Failure("Unable to read call history.")
        }
    }

    /**
     * The permission check comes before identity resolution, so identity lookup runs only once
     * READ_CALL_LOG is granted.
     */
    private fun readRecentCallsUnfiltered(context: Context, maxRecords: Int? = 50): ReadResult {
        if (!hasCallLogPermission(context)) return ReadResult.PermissionRequired
        return when (val identity = resolveBusinessIdentity(context)) {
            is IdentityResult.Success -> readUnfilteredRecords(context, identity.identity, maxRecords)
            IdentityResult.PermissionRequired -> ReadResult.PermissionRequired
            is IdentityResult.Failure -> ReadResult.Failure(identity.message)
        }
    }

    private fun readUnfilteredRecords(
        context: Context,
        identity: BusinessTelecomIdentityResolver.Identity,
        maxRecords: Int?
    ): ReadResult {
        // Null means no limit. Zero or a negative value becomes 1, so at least one record can be
        // returned.
        val recordLimit = maxRecords?.coerceAtLeast(1)
        val output = mutableListOf<LocalCallRecord>()
        return try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                PROJECTION,
                null,
                null,
                "${CallLog.Calls.DATE} DESC"
            )?.use { cursor ->
                val columns = Columns(cursor)
                while (cursor.moveToNext() && (recordLimit == null || output.size < recordLimit)) {
                    // Passing null skips the tracking-start check here. readRecentCalls applies
                    // that check afterwards when credentials exist.
                    val record = eligibleRecord(cursor, columns, identity, null)
                    if (record != null) output.add(record)
                }
            } ?: return ReadResult.Failure("Unable to read call history.")
            ReadResult.Success(output)
        } catch (_: SecurityException) {
            ReadResult.PermissionRequired
        } catch (_: Exception) {
            ReadResult.Failure("Unable to read call history.")
        }
    }

    private fun hasCallLogPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    private fun eligibleRecord(
        cursor: Cursor,
        columns: Columns,
        businessIdentity: BusinessTelecomIdentityResolver.Identity,
        trackingStartAtMillis: Long?
    ): LocalCallRecord? {
        // A row missing either account column is dropped before CallLogEligibility is consulted.
        val component = if (cursor.isNull(columns.component)) null else cursor.getString(columns.component)
        val accountId = if (cursor.isNull(columns.accountId)) null else cursor.getString(columns.accountId)
        val type = cursor.getInt(columns.type)
        val startedAt = cursor.getLong(columns.date)
        // isEligible receives the untrimmed account values, while the record below stores trimmed
        // ones.
        if (component == null || accountId == null ||
            !CallLogEligibility.isEligible(component, accountId, type, startedAt, businessIdentity, trackingStartAtMillis)
        ) return null
        // A row that isEligible accepts is still dropped if its TYPE maps to no direction.
        val direction = CallLogEligibility.direction(type) ?: return null
        // A null number becomes an empty string, so phoneNumber is never null. Other numbers are
        // trimmed.
        val number = if (cursor.isNull(columns.number)) "" else cursor.getString(columns.number).trim()
        // The index is -1 when the cursor lacks CACHED_NAME, because Columns uses getColumnIndex
        // for it. Blank names end up as null.
        val cachedName = if (columns.cachedName < 0 || cursor.isNull(columns.cachedName)) {
            null
        } else {
            cursor.getString(columns.cachedName)?.trim()?.takeIf(String::isNotEmpty)
        }
        return LocalCallRecord(
            callLogId = cursor.getLong(columns.id),
            phoneNumber = number,
            direction = direction,
            startedAtMillis = startedAt,
            durationSeconds = cursor.getLong(columns.duration),
            phoneAccountComponentName = component.trim(),
            phoneAccountId = accountId.trim(),
            cachedContactName = cachedName
        )
    }

    /**
     * Built once per cursor so each row reuses the indexes. Any required column that is missing
     * throws IllegalArgumentException, which the callers' Exception handlers catch.
     */
    private class Columns(cursor: Cursor) {
        val id = cursor.getColumnIndexOrThrow(CallLog.Calls._ID)
        val number = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
        val cachedName = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
        val type = cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)
        val date = cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)
        val duration = cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)
        val component = cursor.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME)
        val accountId = cursor.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_ID)
    }
}
