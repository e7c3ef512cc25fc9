/*
 * Builds a scrollable onboarding welcome page: a logo, a hero picture with a fade and a drawn
 * three-node graphic, headline and body text, a full-width action button, a small ring badge
 * beside a tagline, and a legal notice with two tappable links. The caller supplies both painters
 * and the onGetStarted callback. The screen keeps no state of its own except its scroll position,
 * and it only forwards the button tap. WelcomeHero is a private helper that stacks the picture, a
 * fade and a drawing in one Box, so later children paint over earlier ones.
 */
package com.weltetec.calltracking.ui.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A file-private palette shared by both composables; each value is an opaque ARGB literal because
 * its alpha byte is FF.
 */
private val PrimaryRed = Color(0xFFD63D41)

private val PrimaryDark = Color(0xFF2A2728)

private val MainBackground = Color(0xFFFFFFFF)

private val PrimaryText = Color(0xFF17181C)

private val SecondaryText = Color(0xFF667085)

private val BorderColor = Color(0xFFE4E7EC)

@Composable
fun WelcomeScreen(
    logoPainter: Painter,
    heroPainter: Painter,
    onGetStarted: () -> Unit
) {
    // The handler is read once during composition and captured by the two link click lambdas
    // below.
    val uriHandler = LocalUriHandler.current

    // Modifier order matters here: system bar insets are applied outside the scroll, so content
    // never scrolls under the bars. The 22/18 dp padding comes after verticalScroll, so it scrolls
    // with the content instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MainBackground)
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Fit scales the logo to the full width and 90 dp height without cropping, so a wide logo
        // may leave empty space above and below it.
        Image(
            painter = logoPainter,
            contentDescription = "Exemplar Phone Monitor",
            modifier = Modifier
                .fillMaxWidth()
                .height(90.dp),
            contentScale = ContentScale.Fit
        )

        Spacer(modifier = Modifier.height(18.dp))

        WelcomeHero(heroPainter = heroPainter)

        Spacer(modifier = Modifier.height(26.dp))

        // Both headline lines use 27 sp but different weights and line heights, so they read as
        // two stacked lines of one title.
        Text(
            text = "Welcome to",
            color = PrimaryDark,
            fontSize = 27.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 32.sp
        )

        Text(
            text = "Exemplar Phone Monitor",
            color = PrimaryText,
            fontSize = 27.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 34.sp
        )

        Spacer(modifier = Modifier.height(14.dp))

        Text(
            text = "Track business calls, monitor team activity, capture missed opportunities and improve follow-up with secure real-time call tracking.",
            color = SecondaryText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            lineHeight = 23.sp
        )

        Spacer(modifier = Modifier.height(28.dp))

        // Tapping the button calls onGetStarted directly, with no checks in between. Its label is
        // taken from getStartedArrowLambda instead of being written inline. Both elevations are
        // zero, so the button stays flat even when pressed.
        Button(
            onClick = onGetStarted,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = PrimaryRed,
                contentColor = Color.White
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 0.dp,
                pressedElevation = 0.dp
            ),
            content = ComposableSingletonsWelcomeScreen.getStartedArrowLambda
        )

        Spacer(modifier = Modifier.height(20.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {

            // The Box sets a fixed 30 dp height, and its 12 dp end padding spaces the ring badge
            // from the tagline.
            Box(
                modifier = Modifier
                    .height(30.dp)
                    .padding(end = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Canvas(
                    modifier = Modifier
                        .height(24.dp)
                        .fillMaxWidth(0.08f)
                ) {
                    // Three filled circles share the canvas centre, and each one paints over the
                    // previous one, leaving a grey ring around a white disc with a red dot. For
                    // example, with minDimension 24 px the radii are 12, about 10.2 (24/2.35) and
                    // about 3.4 (24/7) px.
                    val radius = size.minDimension / 2f

                    drawCircle(
                        color = BorderColor,
                        radius = radius
                    )

                    drawCircle(
                        color = MainBackground,
                        radius = size.minDimension / 2.35f
                    )

                    drawCircle(
                        color = PrimaryRed,
                        radius = size.minDimension / 7f
                    )
                }
            }

            // weight(1f) gives the tagline all the row width left after the badge, so long text
            // wraps instead of pushing the badge off the row.
            Text(
                text = "Built for business teams, reception desks and sales operations.",
                modifier = Modifier.weight(1f),
                color = SecondaryText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 17.sp
            )
        }

        Text(
            text = "By continuing, you agree to the",
            modifier = Modifier.fillMaxWidth(),
            color = SecondaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )

        Spacer(modifier = Modifier.height(4.dp))

        // The notice is split into separate Texts, so only the two link phrases respond to taps.
        // The surrounding words are plain.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {

            Text(
                text = "Terms of Service",
                modifier = Modifier.clickable {
                    // openUri gives the link to the platform's URI handler; this screen does not
                    // check whether the page opened.
                    uriHandler.openUri("https://app.example/terms-of-service")
                },
                color = PrimaryRed,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 17.sp
            )

            Text(
                text = " and ",
                color = SecondaryText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 17.sp
            )

            Text(
                text = "Privacy Policy",
                modifier = Modifier.clickable {
                    uriHandler.openUri("https://app.example/privacy-policy")
                },
                color = PrimaryRed,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif,
                lineHeight = 17.sp
            )
        }

        Text(
            text = "of Exemplar Phone Monitor.",
            modifier = Modifier.fillMaxWidth(),
            color = SecondaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = FontFamily.SansSerif,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )

        // The two spacers together add 32 dp of space below the notice.
        Spacer(modifier = Modifier.height(14.dp))

        Spacer(modifier = Modifier.height(18.dp))
    }
}

/**
 * Puts three layers in a 285 dp box: the cropped picture at the bottom, a fade above it, and
 * vector marks on top.
 */
@Composable
private fun WelcomeHero(
    heroPainter: Painter
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(285.dp)
    ) {
        // Crop fills the whole box and trims whichever sides overflow, so the picture keeps its
        // aspect ratio.
        Image(
            painter = heroPainter,
            contentDescription = "Business call handling team",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // startY is 40 px and endY keeps its default, so the gradient runs from 40 px down to the
        // bottom of the box. The top 40 px stay transparent, and the bottom edge reaches
        // MainBackground, blending the picture into the white column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.03f),
                            Color.White.copy(alpha = 0.20f),
                            MainBackground
                        ),
                        startY = 40f
                    )
                )
        )

        // Positions are fractions of the canvas size, so the graphic scales with the box. For
        // example, at 1000 × 800 px: first is (570, 352), top is (730, 240) and right is (870,
        // 392). The radii and stroke widths are raw pixels and do not scale with screen density.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val connectorColor = PrimaryRed.copy(alpha = 0.20f)
            val satelliteColor = Color.White.copy(alpha = 0.50f)

            val first = Offset(size.width * 0.57f, size.height * 0.44f)
            val top = Offset(size.width * 0.73f, size.height * 0.30f)
            val right = Offset(size.width * 0.87f, size.height * 0.49f)

            // The lines are drawn before the circles, so each half-white halo softens the line
            // ends where they meet a node.
            drawLine(
                color = connectorColor,
                start = first,
                end = top,
                strokeWidth = 2f
            )

            drawLine(
                color = connectorColor,
                start = top,
                end = right,
                strokeWidth = 2f
            )

            // Each node is a larger half-transparent white circle with a smaller translucent red
            // dot drawn on top at the same centre.
            drawCircle(
                color = satelliteColor,
                radius = 13f,
                center = first
            )

            drawCircle(
                color = PrimaryRed.copy(alpha = 0.55f),
                radius = 5f,
                center = first
            )

            drawCircle(
                color = satelliteColor,
                radius = 11f,
                center = top
            )

            drawCircle(
                color = PrimaryRed.copy(alpha = 0.50f),
                radius = 4f,
                center = top
            )

            drawCircle(
                color = satelliteColor,
                radius = 12f,
                center = right
            )

            drawCircle(
                color = PrimaryRed.copy(alpha = 0.55f),
                radius = 5f,
                center = right
            )
        }
    }
}
