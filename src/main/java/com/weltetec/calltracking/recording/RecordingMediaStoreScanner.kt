/*
 * Queries the shared audio media collection for files added or modified since a time bound, and
 * returns them as RecordingFolderScanner.RecordingFile entries. scan starts from a tracking start
 * minus a fixed margin and has no upper bound, while scanWindow takes both bounds. Both go through
 * query, which first checks the runtime permission that requiredPermission picks for the API
 * level. Rows are read newest first up to a cap and then re-sorted by the later of their two
 * timestamps. The sealed ScanResult lets callers tell a missing permission apart from other
 * failures.
 */
package com.weltetec.calltracking.recording

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import kotlin.math.max

object RecordingMediaStoreScanner {
    /**
     * Ten minutes (600,000 ms); scan moves its lower bound back by this, so a tracking start of
     * 1,000,000 ms searches from 400,000 ms.
     */
    private const val LOOKBACK_MARGIN_MS = 10 * 60 * 1000L
    /**
     * Row cap per query; reaching it while rows remain sets truncated on the result.
     */
    private const val MAX_RESULTS = 1000

    sealed interface ScanResult {
        data class Success(
            val files: List<RecordingFolderScanner.RecordingFile>,
            val truncated: Boolean = false
        ) : ScanResult
        data object PermissionRequired : ScanResult
        data class Failure(val message: String) : ScanResult
    }

    fun hasReadPermission(context: Context): Boolean = ContextCompat.checkSelfPermission(
        context,
        requiredPermission()
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * READ_MEDIA_AUDIO from API 33 (TIRAMISU), READ_EXTERNAL_STORAGE below it.
     */
    fun requiredPermission(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_AUDIO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

    fun scan(context: Context, trackingStartAtMillis: Long): ScanResult {
        return query(context, trackingStartAtMillis - LOOKBACK_MARGIN_MS, untilMillis = null)
    }

    fun scanWindow(context: Context, fromMillis: Long, untilMillis: Long): ScanResult {
        return query(context, fromMillis, untilMillis)
    }

    private fun query(
        context: Context,
        fromMillis: Long,
        untilMillis: Long?
    ): ScanResult {
        // A SecurityException thrown later by the query maps to this same result.
        if (!hasReadPermission(context)) return ScanResult.PermissionRequired

        val resolver = context.applicationContext.contentResolver
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // RELATIVE_PATH exists from API 29 (Q); earlier versions only have DATA, which holds the
        // full path and is trimmed below.
        val relativePathColumn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.RELATIVE_PATH
        } else {
            MediaStore.Audio.Media.DATA
        }
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DATE_ADDED,
            relativePathColumn
        )
        // MediaStore dates are in seconds and negative bounds clamp to 0; integer division
        // truncates, so 1,599,999 ms becomes 1599.
        val fromSeconds = fromMillis.coerceAtLeast(0L) / 1000L
        val untilSeconds = untilMillis?.coerceAtLeast(0L)?.div(1000L)
        // A row passes the lower bound when either timestamp reaches it; each ? needs its own
        // argument, so every bound is added twice.
        val selectionBuilder = StringBuilder(
            "(${MediaStore.Audio.Media.DATE_MODIFIED} >= ? OR ${MediaStore.Audio.Media.DATE_ADDED} >= ?)"
        )
        val selectionArgs = mutableListOf(fromSeconds.toString(), fromSeconds.toString())
        if (untilSeconds != null) {
            selectionBuilder.append(
                " AND (${MediaStore.Audio.Media.DATE_MODIFIED} <= ? OR ${MediaStore.Audio.Media.DATE_ADDED} <= ?)"
            )
            selectionArgs += untilSeconds.toString()
            selectionArgs += untilSeconds.toString()
        }
        val selection = selectionBuilder.toString()
        // Newest rows come first, so the cap keeps the most recent files.
        val sortOrder = "${MediaStore.Audio.Media.DATE_MODIFIED} DESC, ${MediaStore.Audio.Media.DATE_ADDED} DESC"
        val files = mutableListOf<RecordingFolderScanner.RecordingFile>()

        return try {
            // use closes the cursor; a null cursor counts as an empty, untruncated scan.
            val truncated = resolver.query(collection, projection, selection, selectionArgs.toTypedArray(), sortOrder)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val displayColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                val titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
                val mimeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)
                val sizeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
                val modifiedColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)
                val addedColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
                val pathColumn = cursor.getColumnIndex(relativePathColumn)

                // moveToNext runs before the size check, so once the cap is reached the cursor has
                // already advanced one more row, which the truncation test relies on.
                while (cursor.moveToNext() && files.size < MAX_RESULTS) {
                    val id = cursor.getLong(idColumn)
                    // Falls back from display name to title to a name built from the id; blank
                    // values count as missing.
                    val displayName = cursor.valueOrNull(displayColumn)
                        ?: cursor.valueOrNull(titleColumn)
                        ?: "recording_$id"
                    val mimeType = cursor.valueOrNull(mimeColumn)
                    val sizeBytes = cursor.longOrNull(sizeColumn)
                    val dateModifiedSeconds = cursor.longOrNull(modifiedColumn) ?: 0L
                    val dateAddedSeconds = cursor.longOrNull(addedColumn) ?: 0L
                    // Uses the later of the two timestamps in milliseconds, e.g. modified 1700 and
                    // added 1650 give 1,700,000; if both are 0 or absent the result is null.
                    val lastModifiedMillis = max(dateModifiedSeconds, dateAddedSeconds)
                        .takeIf { it > 0L }
                        ?.times(1000L)
                    // Before Q the column holds the full file path, so keep only its directory.
                    val relativePath = cursor.valueOrNull(pathColumn)?.let { path ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) path
                        else path.substringBeforeLast('/', "")
                    }?.takeIf { it.isNotBlank() }
                    val uri = ContentUris.withAppendedId(collection, id)

                    files += RecordingFolderScanner.RecordingFile(
                        uri,
                        displayName,
                        mimeType,
                        sizeBytes,
                        lastModifiedMillis,
                        relativePath
                    )
                }
                // With exactly 1000 rows the extra moveToNext lands past the end, so this is
                // false; with 1001 or more the cursor rests on an unread row, so it is true.
                files.size >= MAX_RESULTS && !cursor.isAfterLast
            } ?: false

            // SQL ordered by DATE_MODIFIED first, so rows are re-sorted by the combined timestamp;
            // undated files count as 0 and go last.
            ScanResult.Success(
                files = files.sortedByDescending { it.lastModifiedMillis ?: 0L },
                truncated = truncated
            )
        } catch (_: SecurityException) {
            ScanResult.PermissionRequired
        } catch (_: Exception) {
            ScanResult.Failure("Unable to scan Android audio media.")
        }
    }

    /**
     * Values are trimmed and empty results become null, so the name fallbacks also apply to
     * whitespace-only values.
     */
    private fun Cursor.valueOrNull(column: Int): String? {
        if (column < 0 || isNull(column)) return null
        return getString(column)?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun Cursor.longOrNull(column: Int): Long? {
        if (column < 0 || isNull(column)) return null
        return getLong(column)
    }
}
