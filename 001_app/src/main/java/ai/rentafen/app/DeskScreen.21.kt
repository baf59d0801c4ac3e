/*
 * Draws a modal sheet for pairing a phone as this desk's handset, reading state from a DeskUi
 * snapshot and sending actions to a DeskEngine. The intro text, the QR box and the unpair button
 * all switch on line.paired, so one flag drives the whole sheet. Both the scrim and the Done pill
 * close it through engine.closePair. Unpairing runs engine.resetPhoneLine in a coroutine tied to
 * this composition.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

/**
 * The sheet keeps no state of its own beyond the coroutine scope, so it redraws from st on every
 * recomposition.
 */
@Composable
private fun PairSheet(engine: DeskEngine, st: DeskUi) {
  val t = LocalVType.current
  val scope = rememberCoroutineScope()
  val line = st.line
                    // The scrim closes the sheet; the panel swallows the tap so it never reaches the scrim.
  Box(Modifier.fillMaxSize().background(V.scrim).scrimTaps { engine.closePair() },
    contentAlignment = Alignment.Center) {
    // The outer 16dp padding comes before the clip, so it leaves a margin outside the rounded
    // panel. The 20dp padding comes after the clickable, so taps on the inner padding are also
    // swallowed.
    Column(Modifier.widthIn(max = 420.dp).fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(V.rSheet)).background(V.s2).clickable {}.padding(20.dp).probe("desk-pair-sheet"),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally) {
      BasicText("Your phone as the handset", modifier = Modifier.a11yHeading(), style = t.serif(24.sp))
      Spacer(Modifier.height(8.dp))
      val intro = if (line.paired) "Your phone is paired. Calls ring it by default, and the details stay on this screen. The Headset key moves a call to this computer, mid-call too." else "Scan this with your phone's camera. It opens the Northgate app as the handset for this desk. The code works once, for 30 minutes."
      // The fixed 80dp height and the four-line limit keep the layout steady when the text
      // switches between the paired and unpaired wording.
      BasicText(intro, modifier = Modifier.fillMaxWidth().height(80.dp).probe("desk-pair-words"), style = t.sans(14.sp, color = V.t2, lineHeight = 1.35f), maxLines = 4)
      Spacer(Modifier.height(8.dp))
                    // The QR code or the paired state, crossfaded in a fixed box.
      Box(Modifier.size(232.dp).probe("desk-pair-qr"), contentAlignment = Alignment.Center) {
        // A null link becomes an empty key, and any new link changes the key, so a fresh code also
        // crossfades in.
        val body = if (line.paired) "paired" else (line.pairLink ?: "")
        Crossfade(targetState = body, animationSpec = motionTween(240), label = "desk-pair-qr") { k ->
          pairSheetCrossfadeContent(t, st, k)
        }
      }
      Spacer(Modifier.height(16.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.graphicsLayer { pairSheetGraphicsLayer(line, this) }.probe("desk-pair-unpair"), contentAlignment = Alignment.TopStart) {
          // Unpair is enabled only when paired and while st.busy is false.
          val pEnabled = line.paired && !st.busy
          Pill("Unpair phone", false, pEnabled, onClick = { scope.launch { unpairPhone(engine) } })
        }
        Box(Modifier.probe("desk-pair-done"), contentAlignment = Alignment.TopStart) {
          Pill("Done", true, onClick = { engine.closePair() })
        }
      }
    }
  }
}

/** Remove the phone handset. */
private suspend fun unpairPhone(engine: DeskEngine) {
  // The launch comes from rememberCoroutineScope, so this call is cancelled if the sheet leaves
  // composition before it finishes.
  engine.resetPhoneLine()
}
