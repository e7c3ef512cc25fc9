/*
 * Drops recording files that point at the same physical file, keeping the first of each match in
 * input order. Two files match on an identical URI, or on equal trimmed lowercase names plus equal
 * positive sizes and close positive modified times.
 */
package com.weltetec.calltracking.recording

import java.util.Locale

object RecordingDiscoveryDeduplicator {
  fun deduplicate(
    files: List<RecordingFolderScanner.RecordingFile>,
  ): List<RecordingFolderScanner.RecordingFile> {
    if (files.size < 2) return files
    val accepted = mutableListOf<RecordingFolderScanner.RecordingFile>()
    for (candidate in files) {
      // Each candidate is checked against every file kept so far, so earlier entries win over
      // later duplicates.
      if (accepted.none { samePhysicalRecording(it, candidate) }) {
        accepted += candidate
      }
    }
    return accepted
  }

  private fun samePhysicalRecording(
    first: RecordingFolderScanner.RecordingFile,
    second: RecordingFolderScanner.RecordingFile,
  ): Boolean {
    if (first.uri.toString() == second.uri.toString()) return true
    val firstName = normalizedName(first.displayName)
    val secondName = normalizedName(second.displayName)
    // An empty normalized name never matches by name, so blank names rely on the URI check alone.
    if (firstName.isEmpty() || firstName != secondName) return false
    // Missing or non-positive size/timestamp leaves the identity unproven,
    // so both files are kept.
    val firstSize = first.sizeBytes?.takeIf { it > 0L } ?: return false
    val secondSize = second.sizeBytes?.takeIf { it > 0L } ?: return false
    if (firstSize != secondSize) return false
    val firstModified = first.lastModifiedMillis?.takeIf { it > 0L } ?: return false
    val secondModified = second.lastModifiedMillis?.takeIf { it > 0L } ?: return false
    // Example: modified times of 10000 and 14500 differ by 4500, which is within 5000, so the
    // files match.
    return kotlin.math.abs(firstModified - secondModified) <= TIMESTAMP_TOLERANCE_MS
  }

  /**
   * The root locale keeps case folding the same whatever the device language.
   */
  private fun normalizedName(value: String): String = value.trim().lowercase(Locale.ROOT)

  // Largest last-modified difference still treated as the same file.
  private const val TIMESTAMP_TOLERANCE_MS = 5_000L
}
