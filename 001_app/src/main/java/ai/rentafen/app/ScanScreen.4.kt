/*
 * Draws the photo-scan screen from ScanViewModel's state flow: a top row that returns home, a
 * centre pane chosen by stage, and a bottom column with the actions allowed in that stage. Each
 * button only calls a view-model method (shoot, upload, startScan, confirm, goManual). The
 * resulting stage change comes back through the collected state and recomposes both panes. The
 * review pane decodes the captured bytes and fades them while an upload runs.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * The endpoint is only read by the upload action in the DONE stage and is passed through
 * unchanged.
 */
@Composable fun ScanScreen(vm: ScanViewModel, endpoint: String) {
  val sc by vm.state.collectAsState()

  Column(Modifier.fillMaxSize().background(V.ink)) {
    TopRow(title = "Take photo", onClose = { vm.goHome() })

    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
      // DONE and UPLOADING share Review, so the same photo stays on screen during the upload and
      // only its opacity changes.
      when (sc.stage) {
        ScanStage.DENIED -> Denied()
        ScanStage.READY -> Shoot()
        ScanStage.DONE -> Review(sc)
        ScanStage.UPLOADING -> Review(sc)
        ScanStage.ANALYSING -> Crunching(sc)
        ScanStage.FOUND -> Found(sc.received)
      }
    }

    Column(
      Modifier.fillMaxWidth().padding(16.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      when (sc.stage) {
        // These stages get no buttons, so a second upload, retake or manual entry cannot be
        // started while a request is in progress.
        ScanStage.ANALYSING, ScanStage.UPLOADING -> {}
        ScanStage.FOUND -> {
          VButton("Use this", ButtonVariant.Primary, { vm.confirm() }, Modifier.testTag("rentafen-use"))
          VButton("Scan another", ButtonVariant.Ghost, { vm.startScan() })
        }
        ScanStage.READY -> {
          VButton("Take a photo of the screen", ButtonVariant.Primary, { vm.shoot() }, Modifier.testTag("rentafen-shoot"))
          VGhost("Type it instead", { vm.goManual() })
        }
        ScanStage.DONE -> {
          VButton("Use Code Pay", ButtonVariant.Primary, { vm.upload(endpoint) }, Modifier.testTag("rentafen-upload"))
          VButton("Retake", ButtonVariant.Ghost, { vm.startScan() }, Modifier.testTag("rentafen-retake"))
        }
        ScanStage.DENIED -> VButton("Type it instead", ButtonVariant.Ghost, { vm.goManual() })
      }
    }
  }
}

// Shows the captured photo, or a placeholder when it is missing or cannot be decoded.
@Composable private fun Review(sc: ScanState) {
  val bytes = sc.shot
  // Keyed on the byte array reference, so decoding reruns only when a new shot arrives, not on
  // every recomposition or animation frame.
  val img = remember(bytes) {
    // A null shot and a failed decode both give null, which selects the placeholder box below
    // instead of the image.
    bytes?.let { b -> runCatching { decodeScan(b) }.getOrNull() }
  }
  // The photo is dimmed while it is being uploaded.
  val dimmed by animateFloatAsState(
    if (sc.stage == ScanStage.UPLOADING) 0.55f else 1f,
    motionTween(240, V.ease),
    label = "scan-review-dim",
  )

  Box(
    Modifier.fillMaxSize().padding(16.dp).testTag("rentafen-scan-review"),
    contentAlignment = Alignment.Center,
  ) {
    if (img != null) {
      Image(
        img,
        "The photo you took",
        Modifier.fillMaxSize().graphicsLayer { alpha = dimmed }.clip(RoundedCornerShape(V.rCard)),
        contentScale = ContentScale.Fit,
      )
    } else {
      Box(
        Modifier.fillMaxWidth().height(200.dp)
          .clip(RoundedCornerShape(V.rCard))
          .background(V.s1)
          .border(1.dp, V.line2, RoundedCornerShape(V.rCard)),
        contentAlignment = Alignment.Center,
      ) {
        BasicText("Photo taken", style = LocalVType.current.sans(13.sp, V.t3))
      }
    }
  }
}

/**
 * Any exception thrown while decoding is caught by the runCatching in Review, not here.
 */
private fun decodeScan(b: ByteArray): ImageBitmap = b.decodeToImageBitmap()
