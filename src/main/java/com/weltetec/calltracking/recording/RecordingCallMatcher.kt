/*
 * Pairs recording files with call-log entries by scoring each recording against every call that is
 * not missed and not yet claimed. The score comes from the phone number or cached contact name
 * appearing in the filename, a timestamp parsed from the filename, and the file's last-modified
 * time. `match` walks the recordings in the order given and takes the best candidate for each one.
 * A matched call is removed from later consideration, so earlier recordings get first claim.
 * `scoreCandidate` turns each recording and call pair into a scored candidate or rejects it, using
 * the helper functions below for name, number and time comparisons.
 */
package com.weltetec.calltracking.recording

import com.weltetec.calltracking.calllog.CallLogReader
import com.weltetec.calltracking.calllog.CallLogReader.LocalCallRecord
import com.weltetec.calltracking.recording.RecordingFolderScanner.RecordingFile
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import kotlin.math.abs

object RecordingCallMatcher {
    /**
     * Besides bounding filename timestamps, this 3-minute window also limits modified-time
     * proximity in `closeByModified`.
     */
    private const val MAX_FILENAME_TIME_DIFFERENCE_MS = 3 * 60 * 1000L
    private const val MAX_MODIFIED_TIME_DIFFERENCE_MS = 5 * 60 * 1000L
    /**
     * The folder-only rule uses this much tighter limit than the general 5-minute modified-time
     * window because it has no name or number evidence behind it.
     */
    private const val FOLDER_ONLY_MAX_MODIFIED_MS = 45_000L
    /**
     * The best candidate must beat the runner-up in its tier by at least this many points,
     * otherwise the recording is left unmatched.
     */
    private const val AMBIGUITY_SCORE_MARGIN = 10

    /**
     * Matches exactly 14 digits with no digit on either side, so longer digit runs such as phone
     * numbers are not sliced into timestamps.
     */
    private val timestamp14Regex = Regex("""(?<!\d)(\d{14})(?!\d)""")
    private val timestampSeparatedRegex = Regex("""(?<!\d)(\d{8})[_\-\s](\d{6})(?!\d)""")
    private val timestampSamsungShortRegex = Regex("""(?<!\d)(\d{6})[_\-\s](\d{6})(?!\d)""")
    /**
     * Takes the 10 digits that follow a separator and sit directly before the extension or at the
     * end of the name.
     */
    private val timestampSamsungMinuteRegex = Regex("""[_\-\s](\d{10})(?=\.[^.]+$|$)""")
    private val timestampHumanRegex = Regex("""(?<!\d)(\d{4})[-_.](\d{2})[-_.](\d{2})[_\-\s](\d{2})[-_.:](\d{2})[-_.:](\d{2})(?!\d)""")
    private val timestamp14Formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ROOT)
    private val timestamp12Formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm", Locale.ROOT)

    enum class Confidence {
        HIGH,
        MEDIUM
    }

    data class Match(
        val recording: RecordingFile,
        val call: LocalCallRecord,
        val confidence: Confidence,
        val score: Int,
        val reasons: List<String>
    )

    data class MatchResult(
        val matches: List<Match>,
        val unmatchedRecordings: List<RecordingFile>,
        val unmatchedCalls: List<LocalCallRecord>
    )

    /**
     * The time differences are kept only for tie-breaking, and `identityBacked` puts name- or
     * number-based candidates into their own tier.
     */
    private data class Candidate(
        val recording: RecordingFile,
        val call: LocalCallRecord,
        val score: Int,
        val confidence: Confidence,
        val reasons: List<String>,
        val filenameTimeDifferenceMs: Long?,
        val modifiedTimeDifferenceMs: Long?,
        val identityBacked: Boolean
    )

    fun match(
        recordings: List<RecordingFile>,
        calls: List<LocalCallRecord>
    ): MatchResult {
        /**
         * This early return hands back the inputs unchanged, so missed calls can still appear
         * among the unmatched calls.
         */
        if (recordings.isEmpty() || calls.isEmpty()) {
            return MatchResult(emptyList(), recordings, calls)
        }

        // Missed calls are excluded from matching.
        val eligibleCalls = calls.filter { it.direction != CallLogReader.CallDirection.MISSED }

        val matches = mutableListOf<Match>()
        val matchedCallIds = mutableSetOf<Long?>()
        val matchedRecordingUris = mutableSetOf<String>()

        /**
         * Matching is greedy. Sorting puts any identity-backed candidate ahead of time-only ones,
         * even when its score is lower, and ties fall to the smaller filename and then modified
         * time gap.
         */
        recordings.forEach { recording ->
            val candidates = eligibleCalls
                .filter { call -> call.callLogId !in matchedCallIds }
                .mapNotNull { call -> scoreCandidate(recording, call) }
                .sortedWith(
                    compareByDescending<Candidate> { it.identityBacked }
                        .thenByDescending { it.score }
                        .thenBy { it.filenameTimeDifferenceMs ?: Long.MAX_VALUE }
                        .thenBy { it.modifiedTimeDifferenceMs ?: Long.MAX_VALUE }
                )

            val best = candidates.firstOrNull() ?: return@forEach
            // Ambiguity is judged only within the winner's tier. For example, if the best is 100
            // and the runner-up is 95, the gap of 5 is below 10 and the recording is skipped; a
            // lone candidate always matches.
            val bestInSameTier = candidates.filter { it.identityBacked == best.identityBacked }
            val runnerUp = bestInSameTier.getOrNull(1)
            if (runnerUp != null && best.score - runnerUp.score < AMBIGUITY_SCORE_MARGIN) {
                return@forEach
            }

            matches += Match(
                recording = best.recording,
                call = best.call,
                confidence = best.confidence,
                score = best.score,
                reasons = best.reasons
            )
            matchedCallIds += best.call.callLogId
            matchedRecordingUris += best.recording.uri.toString()
        }

        /**
         * `unmatchedCalls` is built from the full input list, so missed calls always land there.
         */
        return MatchResult(
            matches = matches.sortedByDescending { it.call.startedAtMillis },
            unmatchedRecordings = recordings.filterNot { it.uri.toString() in matchedRecordingUris },
            unmatchedCalls = calls.filterNot { it.callLogId in matchedCallIds }
        )
    }

    /**
     * Builds an additive score. For example, a phone number in the filename (60), a filename time
     * within 15 s (40) and a modified time within 30 s (20) give 120 with HIGH confidence.
     */
    private fun scoreCandidate(
        recording: RecordingFile,
        call: LocalCallRecord
    ): Candidate? {
        val reasons = mutableListOf<String>()
        var score = 0

        val filenameContainsPhone = filenameContainsPhoneNumber(recording.displayName, call.phoneNumber)
        if (filenameContainsPhone) {
            score += 60
            reasons += "Phone number matched filename"
        }
        val filenameContainsName = filenameContainsCachedContactName(
            displayName = recording.displayName,
            cachedContactName = call.cachedContactName
        )
        if (filenameContainsName) {
            score += 40
            reasons += "Cached contact name matched filename"
        }

        val parsedFilenameMillis = extractTimestampMillis(recording.displayName)
        val filenameTimeDifference = parsedFilenameMillis?.let { nearestCallTimeDifference(it, call) }
        if (filenameTimeDifference != null && filenameTimeDifference <= MAX_FILENAME_TIME_DIFFERENCE_MS) {
            score += when {
                filenameTimeDifference <= 15_000L -> 40
                filenameTimeDifference <= 60_000L -> 35
                else -> 25
            }
            reasons += "Recording filename time matched call"
        }

        val modifiedTime = recording.lastModifiedMillis
        val modifiedTimeDifference = modifiedTime
            ?.takeIf { it > 0L }
            ?.let { nearestCallTimeDifference(it, call) }
        if (modifiedTimeDifference != null && modifiedTimeDifference <= MAX_MODIFIED_TIME_DIFFERENCE_MS) {
            score += when {
                modifiedTimeDifference <= 30_000L -> 20
                modifiedTimeDifference <= 3 * 60 * 1000L -> 15
                else -> 10
            }
            reasons += "Recording file time matched call"
        }

        // Call-recordings folder + active duration + file time close to the call
        // counts as a call recording, even when the file has an opaque name.
        val folderMatch = RecordingFolderScanner.isCallRecordingLocation(recording.relativePath) &&
            !filenameContainsPhone &&
            !filenameContainsName &&
            filenameTimeDifference == null &&
            call.durationSeconds > 0L &&
            modifiedTimeDifference != null &&
            modifiedTimeDifference <= FOLDER_ONLY_MAX_MODIFIED_MS
        if (folderMatch) {
            score += 55
            reasons += "Call recording folder matched call time"
        }

        // Every candidate must pass at least one of these proximity gates before confidence and
        // the score floor are checked.
        val closeByFilename = filenameContainsPhone &&
            filenameTimeDifference != null &&
            filenameTimeDifference <= MAX_FILENAME_TIME_DIFFERENCE_MS
        val closeByModified = filenameContainsPhone &&
            modifiedTimeDifference != null &&
            modifiedTimeDifference <= MAX_FILENAME_TIME_DIFFERENCE_MS
        val closeByName = filenameContainsName &&
            filenameTimeDifference != null &&
            filenameTimeDifference <= MAX_FILENAME_TIME_DIFFERENCE_MS
        // Two timestamps this close earn only 50 to 60 points, so this flag also exempts the
        // candidate from the 70-point floor below.
        val closeByBothTimestamps = filenameTimeDifference != null &&
            filenameTimeDifference <= 60_000L &&
            modifiedTimeDifference != null &&
            modifiedTimeDifference <= 2 * 60 * 1000L
        if (!closeByFilename && !closeByModified && !closeByName && !closeByBothTimestamps && !folderMatch) {
            return null
        }

        val confidence = when {
            filenameContainsPhone && filenameTimeDifference != null && filenameTimeDifference <= 60_000L -> Confidence.HIGH
            closeByModified -> Confidence.HIGH
            filenameContainsName && filenameTimeDifference != null && filenameTimeDifference <= 60_000L -> Confidence.HIGH
            closeByBothTimestamps -> Confidence.HIGH
            folderMatch -> Confidence.HIGH
            score >= 90 -> Confidence.HIGH
            else -> Confidence.MEDIUM
        }

        // For example, a name match (40) plus a filename time 2 minutes off (25) makes 65 and is
        // dropped here. A phone match (60) with the same time makes 85 and is kept as MEDIUM.
        if (score < 70 && !closeByBothTimestamps && !folderMatch) {
            return null
        }

        return Candidate(
            recording = recording,
            call = call,
            score = score,
            confidence = confidence,
            reasons = reasons,
            filenameTimeDifferenceMs = filenameTimeDifference,
            modifiedTimeDifferenceMs = modifiedTimeDifference,
            identityBacked = filenameContainsPhone || filenameContainsName
        )
    }

    /**
     * Compares at most the last 10 digits of the number against all filename digits joined
     * together. For example, "+1 (555) 123-4567" becomes the suffix 5551234567.
     */
    private fun filenameContainsPhoneNumber(
        displayName: String,
        phoneNumber: String
    ): Boolean {
        val phoneDigits = phoneNumber.filter { it.isDigit() }
        if (phoneDigits.length < 7) return false

        val filenameDigits = displayName.filter { it.isDigit() }
        val phoneSuffix = phoneDigits.takeLast(10)
        return filenameDigits.contains(phoneSuffix)
    }

    private fun filenameContainsCachedContactName(
        displayName: String,
        cachedContactName: String?
    ): Boolean {
        val name = cachedContactName
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return false

        // Spaces and punctuation are stripped from both sides, so "Ann Li" becomes "annli" (5
        // characters) and matches "ANN_LI_call.m4a".
        val normalizedName = name.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        if (normalizedName.length < 4) return false

        val normalizedFilename = displayName.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        return normalizedFilename.contains(normalizedName)
    }

    /**
     * Patterns are tried in a fixed order and the first value that parses wins. Matches the
     * formatter rejects, such as month 13, fall through to the next pattern.
     */
    private fun extractTimestampMillis(displayName: String): Long? {
        timestamp14Regex.findAll(displayName).forEach { match ->
            parseLocalTimestamp(match.groupValues[1], timestamp14Formatter)?.let { return it }
        }

        timestampSeparatedRegex.findAll(displayName).forEach { match ->
            val joined = match.groupValues[1] + match.groupValues[2]
            parseLocalTimestamp(joined, timestamp14Formatter)?.let { return it }
        }

        // Samsung: 6-digit date + 6-digit time (YYMMDD_HHmmss).
        timestampSamsungShortRegex.findAll(displayName).forEach { match ->
            val joined = "20" + match.groupValues[1] + match.groupValues[2]
            parseLocalTimestamp(joined, timestamp14Formatter)?.let { return it }
        }

        // Samsung minute-only: 10 digits at the end of the name -> YYMMDDHHmm, no seconds.
        timestampSamsungMinuteRegex.findAll(displayName).forEach { match ->
            val joined = "20" + match.groupValues[1]
            parseLocalTimestamp(joined, timestamp12Formatter)?.let { return it }
        }

        timestampHumanRegex.findAll(displayName).forEach { match ->
            val joined = match.groupValues.drop(1).joinToString(separator = "")
            parseLocalTimestamp(joined, timestamp14Formatter)?.let { return it }
        }

        return null
    }

    private fun parseLocalTimestamp(
        value: String,
        formatter: DateTimeFormatter
    ): Long? {
        return try {
            // The digits are read as wall-clock time in the device's default time zone before
            // conversion to epoch millis.
            LocalDateTime.parse(value, formatter)
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /**
     * Measures the distance to the nearer of the call's start or end, not to the interval itself.
     * For a call starting at 10:00:00 that lasts 300 s, a file at 10:05:10 is 10 s off, and one at
     * 10:02:30 is 150 s off.
     */
    private fun nearestCallTimeDifference(
        timestampMillis: Long,
        call: LocalCallRecord
    ): Long {
        val startMillis = call.startedAtMillis
        // A negative duration is treated as zero, so the end falls on the start.
        val endMillis = startMillis + call.durationSeconds.coerceAtLeast(0L) * 1000L
        return minOf(
            abs(timestampMillis - startMillis),
            abs(timestampMillis - endMillis)
        )
    }
}
