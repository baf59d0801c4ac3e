/*
 * Turns secure-step action strings into engine calls, opening payment or portal links in an in-app
 * tab when the engine supplies one, and draws the steps as a fixed-height rounded card. Each row
 * crossfades when its step changes.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.seq1.kit.ui.motionTween

// Dispatches a secure step action to the engine; unknown actions are ignored.
suspend fun secureAction(engine: RentafenEngine, platform: RentafenPlatform, action: String) {
  // Link actions do nothing when the engine returns null. The tab callback calls feeReturnedAsync
  // on the invoice path and refreshAsync on the portal path.
  when (action) {
    "open_invoice" -> engine.payLink()?.let { url -> InAppTab.open(platform, url) { engine.feeReturnedAsync() } }
    "pay_fee" -> engine.payLink()?.let { url -> openFeeLink(engine, platform, "brokerage_fee_pay", url) }
    "choose_paper" -> engine.choosePaper()
    "open_portal" -> engine.portalLink()?.let { url -> InAppTab.open(platform, url) { engine.refreshAsync() } }
    "fee_receipt" -> engine.openDocument("brokerage_fee_receipt")
    "sign" -> readAndSign(engine, platform)
    "portal_signed" -> engine.confirmPortalSigned()
    "add_signed_copy" -> engine.openSignedCopy()
  }
}

@Composable
private fun SecureSteps(steps: List<SecureStep>) {
  // The height stays at SECURE_STEPS_HEIGHT whatever the step count, so more steps do not grow the
  // card.
  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    modifier =
      Modifier
        .fillMaxWidth()
        .height(SECURE_STEPS_HEIGHT)
        .probe("secure-steps")
        .clip(RoundedCornerShape(V.rCard))
        .background(V.s2),
  ) {
    // Rows are numbered from one, so index 0 shows step 1.
    steps.forEachIndexed { i, step ->
      // Divider line between consecutive steps
      if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(V.line))
      // Each index has its own Crossfade, so a replaced step fades in place without redrawing the
      // other rows.
      Crossfade(
        targetState = step,
        animationSpec = motionTween(240),
        label = "secure-step-$i",
      ) { s ->
        SecureStepRow(
          number = i + 1,
          title = s.title,
          actionLabel = s.actionLabel,
          secondaryLabel = s.secondaryLabel,
        )
      }
    }
  }
}
