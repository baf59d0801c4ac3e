/*
 * Builds the body of the scan screen as a fixed vertical stack: a top bar with close, title and
 * torch, a viewport that fills the leftover height, the engine's status line, and a controls slot.
 * Everything shown is read from the ScanState and the platform camera, and taps are routed back to
 * the engine through closeScan and scanTorch. Both the viewport overlay and the controls are
 * crossfaded on sc.stage, so a stage change animates both regions together.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

/**
 * Fill for the veil drawn over the live preview; the layer alpha animated in the viewport scales
 * it further.
 */
private val BLUE_LIGHT_VEIL = Color(0xA62A1200)

@Composable
private fun ScanBody(
  engine: RentafenEngine,
  sc: ScanState,
  platform: RentafenPlatform,
  blueLight: Boolean,
) {
  val v = LocalVType.current
  // May be null; a null camera hides the torch control and keeps the preview unmounted, even in
  // the CAPTURE stage.
  val cam = platform.camera

  Column(Modifier.fillMaxSize()) {
    // ── Top bar: close · title · torch ──
    Row(
      probe(
        Modifier.fillMaxWidth().height(ScanSlots.bar).padding(horizontal = 6.dp),
        "scan-bar",
      ),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Fixed 44dp box, matching the torch box's size, so the weighted title stays centred between
      // them.
      Box(
        Modifier
          .size(44.dp)
          .clip(CircleShape)
          .testTag("rentafen-scan-close")
          .semantics {
            contentDescription = "Close"
            role = Role.Button
          }
          .clickable { engine.closeScan() },
        contentAlignment = Alignment.Center,
      ) {
        CloseGlyph()
      }
      BasicText(
        sc.kind.title, Modifier.weight(1f).testTag("rentafen-scan-title"),
        style = v.sans(16.sp, V.T1, FontWeight.Medium, lineHeight = 1.2f)
            .copy(textAlign = TextAlign.Center),
        maxLines = 1,
      )
      // Torch control only while capturing with a torch-capable camera.
      val torchAvail = cam?.hasTorch == true && sc.stage == ScanStage.CAPTURE
      // Fades between 0 and 1 over 240ms rather than removing the box, so the bar layout never
      // shifts when the torch becomes available.
      val torchA = animateFloatAsState(
        if (torchAvail) 1f else 0f, motionTween(240), label = "torch",
      )
      // When unavailable the box is only made transparent; dropping the clickable and semantics
      // keeps the invisible control from being tapped or announced.
      Box(
        Modifier
          .size(44.dp)
          .graphicsLayer { alpha = torchA.value }
          .clip(CircleShape)
          .background(if (sc.torch) V.S3 else Color.Transparent)
          .then(
            if (torchAvail) Modifier
              .testTag("rentafen-scan-torch")
              .semantics {
                contentDescription = if (sc.torch) "Torch on" else "Torch off"
                role = Role.Switch
                // Exposes the on/off state separately from the label so screen readers report the
                // switch position.
                this.stateDescription = if (sc.torch) "on" else "off"
              }
              .clickable { engine.scanTorch(!sc.torch) }
            else Modifier,
          ),
        contentAlignment = Alignment.Center,
      ) {
        TorchGlyph(sc.torch)
      }
    }

    // ── Viewport: the camera preview is mounted only while capturing. ──
    val isCapturing = sc.stage == ScanStage.CAPTURE && cam != null
    // weight(1f) gives the viewport whatever height remains after the bar, line and controls
    // slots.
    Box(
      probe(
        Modifier.weight(1f).fillMaxWidth(),
        "scan-view",
      ).clip(androidx.compose.foundation.shape.RoundedCornerShape(0.dp)),
      contentAlignment = Alignment.TopStart,
    ) {
      if (isCapturing) {
        // The assertion holds because isCapturing already required cam to be non-null.
        cam!!.Preview(Modifier.fillMaxSize(), torch = sc.torch)
      }
      // Blue-light veil, faded in over a live preview that is not lensed.
      val veilA = animateFloatAsState(
        if (isCapturing && !cam!!.previewLensed && blueLight) 1f else 0f,
        motionTween(600, V.ease),
        label = "scan-veil",
      )
      // The veil box is left out entirely once the fade has reached 0, so no layer is drawn while
      // it is hidden.
      if (veilA.value > 0f) {
        Box(
          Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = veilA.value }
            .background(BLUE_LIGHT_VEIL),
        )
      }
      // Stage-keyed overlay of the viewport.
      androidx.compose.animation.Crossfade(
        sc.stage, Modifier.fillMaxSize(),
        animationSpec = motionTween(240, V.ease),
        label = "scan-stage",
      ) { st ->
        when (st) {
          ScanStage.CAPTURE -> Unit
          ScanStage.REVIEW -> Unit
          ScanStage.WORKING, ScanStage.RESULT, ScanStage.NOTICE -> Unit
        }
      }
    }

    // ── The engine's status line. ──
    Box(
      probe(
        Modifier.fillMaxWidth().height(ScanSlots.line).padding(horizontal = 24.dp),
        "scan-line",
      ),
      contentAlignment = Alignment.Center,
    ) {
      // The text colour switches from V.T2 to V.T1 while sc.notice is set; longer text is capped
      // at two lines with an ellipsis.
      val line = scanLine(sc)
      BasicText(
        line, a11yLive(Modifier).testTag("rentafen-scan-line"),
        style = v.sans(13.sp, if (sc.notice != null) V.T1 else V.T2, lineHeight = 1.35f)
            .copy(textAlign = TextAlign.Center),
        maxLines = 2,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
      )
    }

    // ── Controls ──
    Box(
      probe(
        Modifier.fillMaxWidth().height(ScanSlots.controls).padding(horizontal = 20.dp),
        "scan-controls",
      ),
      contentAlignment = Alignment.Center,
    ) {
      // Uses the same stage key and timing as the viewport overlay, so both regions change in
      // step.
      androidx.compose.animation.Crossfade(
        sc.stage, Modifier.fillMaxSize(),
        animationSpec = motionTween(240, V.ease),
        label = "scan-controls",
      ) { st ->
        when (st) {
          ScanStage.CAPTURE -> Unit
          ScanStage.REVIEW -> Unit
          ScanStage.WORKING, ScanStage.RESULT, ScanStage.NOTICE -> Unit
        }
      }
    }
  }
}
