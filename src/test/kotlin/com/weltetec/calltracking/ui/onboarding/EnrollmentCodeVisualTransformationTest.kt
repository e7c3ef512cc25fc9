package com.weltetec.calltracking.ui.onboarding

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Test

class EnrollmentCodeVisualTransformationTest {
    private fun transform(raw: String) = EnrollmentCodeVisualTransformation.filter(AnnotatedString(raw))

    @Test fun groupsAFullCodeInFoursAndMapsOffsetsBothWays() {
        val shown = transform("ABCD1234EFGH5678")
        assertEquals("ABCD-1234-EFGH-5678", shown.text.text)
        val mapping = shown.offsetMapping
        assertEquals(listOf(0, 3, 5, 10, 15, 19), listOf(0, 3, 4, 8, 12, 16).map(mapping::originalToTransformed))
        assertEquals(listOf(0, 4, 4, 8, 12, 16), listOf(0, 4, 5, 10, 15, 19).map(mapping::transformedToOriginal))
    }

    @Test fun clampsOffsetsToWhatIsShown() {
        val shown = transform("ABCD1234EFGH5678XYZ")
        assertEquals("ABCD-1234-EFGH-5678", shown.text.text)
        assertEquals(19, shown.offsetMapping.originalToTransformed(19))
        assertEquals(16, shown.offsetMapping.transformedToOriginal(40))

        val partial = transform("ABCDEF")
        assertEquals("ABCD-EF", partial.text.text)
        assertEquals(7, partial.offsetMapping.originalToTransformed(6))
        assertEquals(6, partial.offsetMapping.transformedToOriginal(7))
        assertEquals(0, transform("").offsetMapping.originalToTransformed(3))
    }
}
