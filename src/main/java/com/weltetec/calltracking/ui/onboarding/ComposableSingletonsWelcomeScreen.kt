/*
 * Holds one shared composable lambda that lays out a "Get Started" label and a larger glyph side
 * by side, centered in a Row, for use as RowScope content.
 */
package com.weltetec.calltracking.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsWelcomeScreen {

    /**
     * The RowScope receiver means this can only be invoked from a Row-scoped content slot; as a
     * val on an object, the same lambda instance is reused.
     */
    val getStartedArrowLambda: @Composable RowScope.() -> Unit = {
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Get Started",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif,
            )
            // The Spacer has no size of its own, so only its 5dp horizontal padding on each side
            // makes the gap, about 10dp in total.
            Spacer(modifier = Modifier.padding(horizontal = 5.dp, vertical = 0.dp))
            // Drawn at 22sp against the label's 16sp; CenterVertically keeps both on the row's
            // vertical center.
            Text(
                "\u2192",
                fontSize = 22.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif
            )
        }
    }

}
