/*
 * Shows an enrollment code of up to 16 characters in hyphenated groups of four, and maps cursor
 * offsets between the raw text and the shown text. Both directions count the hyphens before an
 * offset from fixed group boundaries.
 */
package com.weltetec.calltracking.ui.onboarding

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object EnrollmentCodeVisualTransformation : VisualTransformation {
    private const val MAX_CODE_LENGTH = 16

    override fun filter(text: AnnotatedString): TransformedText {
        // Characters past the sixteenth are not shown, and offsets below are clamped to this
        // shortened length.
        val source = text.text.take(MAX_CODE_LENGTH)
        // Groups of four characters separated by hyphens, e.g. XXXX-XXXX-XXXX-XXXX
        val transformed = buildString {
            source.forEachIndexed { index, char ->
                append(char)
                val groupPosition = index + 1
                // A hyphen follows each fourth character except the sixteenth, so a four-character
                // source shows as ABCD- with a trailing hyphen.
                if (groupPosition % 4 == 0 && groupPosition < MAX_CODE_LENGTH) {
                    append('-')
                }
            }
        }
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                val clamped = offset.coerceIn(0, source.length)
                val hyphensBefore = when {
                    // Example: original offset 9 in a full code gives 9 + 2 = 11, just after the
                    // ninth character in ABCD-EFGH-IJKL-MNOP.
                    clamped >= 12 && source.length >= 12 -> 3
                    clamped >= 8 && source.length >= 8 -> 2
                    clamped >= 4 && source.length >= 4 -> 1
                    else -> 0
                }
                return (clamped + hyphensBefore).coerceIn(0, transformed.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                val clamped = offset.coerceIn(0, transformed.length)
                val hyphensBefore = when {
                    // Transformed offsets 15, 10 and 5 sit just past a hyphen and map back to 12,
                    // 8 and 4. Offset 4, before the first hyphen, stays 4.
                    clamped > 14 -> 3
                    clamped > 9 -> 2
                    clamped > 4 -> 1
                    else -> 0
                }
                return (clamped - hyphensBefore).coerceIn(0, source.length)
            }
        }
        return TransformedText(AnnotatedString(transformed), offsetMapping)
    }
}
