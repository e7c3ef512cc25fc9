/*
 * Renders the onboarding step where the user picks which SIM slot carries business calls, then
 * hands the chosen slot index onward. SimSelectionScreen keeps the current choice as local state
 * seeded from OnboardingStateStore and draws two SimSelectionCard rows whose clicks change that
 * state. On Continue it writes the slot back to the store before calling onContinue with it. Slot
 * index 0 stands for "SIM 1" and 1 for "SIM 2". While isVerifying is true the cards ignore taps
 * and the button is disabled, so the choice cannot change during verification.
 */
package com.weltetec.calltracking.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by the screen and its cards. The red marks the selected card, its radio dot, the
 * status message and the Continue button, while the border and soft-red colours tell an unselected
 * card from a selected one.
 */
private val SimPrimaryRed = Color(0xFFD63D41)
private val SimPrimaryText = Color(0xFF17181C)
private val SimSecondaryText = Color(0xFF667085)
private val SimBorder = Color(0xFFE4E7EC)
private val SimSoftRed = Color(0xFFFBEAEC)
private val SimSurface = Color(0xFFFAFAFA)

/**
 * The caller owns statusMessage and isVerifying, and the screen only reflects them. onContinue
 * receives the slot index that was saved just before, so the caller can start verification for
 * that slot.
 */
@Composable
fun SimSelectionScreen(
  logoPainter: Painter,
  onContinue: (Int) -> Unit,
  statusMessage: String? = null,
  isVerifying: Boolean = false,
) {
  val context = LocalContext.current
  val applicationContext = context.applicationContext
  // The stored slot is read only when this state is first remembered, so later recompositions keep
  // the user's on-screen choice. A null result falls back to 0, so SIM 1 starts selected. A stored
  // value other than 0 or 1 leaves both cards unmarked until one is tapped, and Continue would
  // save and pass that value unchanged.
  var selectedSlot by remember {
    mutableIntStateOf(OnboardingStateStore.businessSimSlot(applicationContext) ?: 0)
  }

  // Padding comes after verticalScroll, so it belongs to the scrolled content and scrolls away
  // with it instead of staying fixed around the viewport.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.White)
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 22.dp, vertical = 18.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Image(
      painter = logoPainter,
      contentDescription = "Brightline Dialer",
      modifier = Modifier
        .fillMaxWidth()
        .height(90.dp),
      contentScale = ContentScale.Fit,
    )

    Spacer(modifier = Modifier.height(34.dp))

    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "Select Business SIM",
        color = SimPrimaryText,
        fontSize = 30.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 36.sp,
      )

      Spacer(modifier = Modifier.height(10.dp))

      Text(
        text = "Choose the SIM used for your business calls. The selected SIM must be verified before call tracking can start.",
        color = SimSecondaryText,
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 22.sp,
      )

      // The status line and its spacer are added only for a non-null message, so no gap is left
      // when there is nothing to report.
      if (statusMessage != null) {
        Spacer(modifier = Modifier.height(16.dp))
        Text(
          text = statusMessage,
          modifier = Modifier.fillMaxWidth(),
          color = SimPrimaryRed,
          fontSize = 13.sp,
          fontWeight = FontWeight.Medium,
          lineHeight = 19.sp,
        )
      }

      Spacer(modifier = Modifier.height(32.dp))

      // Each card's selected flag is derived from selectedSlot. When the slot is 0 or 1, exactly
      // one card is marked. While verifying, taps still reach the card but are dropped inside the
      // lambda, so the selection stays put.
      SimSelectionCard(
        title = "SIM 1",
        subtitle = "Use SIM 1 for business calls",
        selected = selectedSlot == 0,
        onClick = {
          if (!isVerifying) {
            selectedSlot = 0
          }
        },
      )

      Spacer(modifier = Modifier.height(14.dp))

      SimSelectionCard(
        title = "SIM 2",
        subtitle = "Use SIM 2 for business calls",
        selected = selectedSlot == 1,
        onClick = {
          if (!isVerifying) {
            selectedSlot = 1
          }
        },
      )

      Spacer(modifier = Modifier.height(28.dp))

      // The slot is saved before onContinue runs, so the store already holds it when the caller
      // reacts. With enabled tied to !isVerifying, repeat presses cannot start a second save while
      // verification is in progress.
      Button(
        onClick = {
          OnboardingStateStore.saveBusinessSimSlot(
            applicationContext,
            selectedSlot,
          )
          onContinue(selectedSlot)
        },
        modifier = Modifier
          .fillMaxWidth()
          .height(56.dp),
        enabled = !isVerifying,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = SimPrimaryRed),
      ) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Center,
        ) {
          // The label follows isVerifying, giving feedback while the button is disabled.
          Text(
            text = if (isVerifying) "Verifying..." else "Continue",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
          )
          Spacer(modifier = Modifier.padding(horizontal = 5.dp))
          Text(
            text = "",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
          )
        }
      }

      Spacer(modifier = Modifier.height(26.dp))

      // Static help panel with no interaction. Clipping before the background makes the grey fill
      // follow the rounded corners.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(12.dp))
          .background(SimSurface)
          .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = "Which SIM should I select?",
          color = SimPrimaryText,
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
        )

        Spacer(modifier = Modifier.height(6.dp))

        Text(
          text = "Select the SIM that your organisation has assigned for business calls. You can review the configuration later from the app settings.",
          color = SimSecondaryText,
          fontSize = 13.sp,
          fontWeight = FontWeight.Normal,
          lineHeight = 19.sp,
        )
      }

      Spacer(modifier = Modifier.height(22.dp))

      // Closing note, drawn in a lighter grey than the secondary text so it reads as fine print.
      Text(
        text = "If your organisation moves the business number to another SIM, the new SIM must be verified before call tracking resumes.",
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFFA8ADB5),
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 18.sp,
      )

      Spacer(modifier = Modifier.height(24.dp))
    }
  }
}

/**
 * Stateless card: the selected flag and the click handler come from the caller, so
 * SimSelectionScreen remains the single owner of the choice. For example, a selected card gets a
 * 1.5dp red border on a soft-red fill, while an unselected one gets a 1dp grey border on white.
 */
@Composable
private fun SimSelectionCard(
  title: String,
  subtitle: String,
  selected: Boolean,
  onClick: () -> Unit,
) {
  val borderColor = if (selected) SimPrimaryRed else SimBorder
  val background = if (selected) SimSoftRed else Color.White

  // Modifier order matters here. The clip bounds both the fill and the click ripple to the rounded
  // shape. Because padding comes after clickable, the whole padded area responds to touch.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(12.dp))
      .background(background)
      .border(
        width = if (selected) 1.5.dp else 1.dp,
        color = borderColor,
        shape = RoundedCornerShape(12.dp),
      )
      .clickable(onClick = onClick)
      .padding(horizontal = 18.dp, vertical = 18.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) gives the text column all the remaining width, which keeps the radio circle
    // pinned to the card's right edge.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = title,
        color = SimPrimaryText,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
      )

      Spacer(modifier = Modifier.height(4.dp))

      Text(
        text = subtitle,
        color = SimSecondaryText,
        fontSize = 13.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 18.sp,
      )
    }

    Spacer(modifier = Modifier.padding(horizontal = 8.dp))

    // The radio ring reuses borderColor, so it turns red together with the card. The inner 12dp
    // dot is composed only when the card is selected.
    Box(
      modifier = Modifier
        .size(22.dp)
        .border(
          width = 1.5.dp,
          color = borderColor,
          shape = CircleShape,
        ),
      contentAlignment = Alignment.Center,
    ) {
      if (selected) {
        Box(
          modifier = Modifier
            .size(12.dp)
            .background(SimPrimaryRed, CircleShape)
        )
      }
    }
  }
}
