/*
 * Draws the full-screen document scan overlay from the engine's ScanState and sends every user
 * action back to the engine. openScan starts a scan and asks for camera access when the camera
 * reports that it must be asked. ScanOverlay fades and scales the overlay in and out, and keeps
 * the last state so it can draw through the exit fade. ScanBody stacks a top bar, a viewport, a
 * status line and a controls strip, and the viewport and controls crossfade when the ScanStage
 * changes. Photo bytes and errors from capture or the picker go to scanCaptured and scanFailed,
 * while guideRect fits the viewfinder frame drawn in the viewport.
 */
package ai.rentafen.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.ThemeMode
import net.seq1.kit.ui.consoleThemeMode
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion
import org.jetbrains.compose.resources.decodeToImageBitmap

/** Opens a scan of [kind]; camera access is requested when the platform reports it must be asked for. */
fun openScan(
    platform: RentafenPlatform,
    engine: RentafenEngine,
    kind: ScanKind = ScanKind.PASSPORT,
) {
    // A missing camera counts as CameraAccess.NONE, so the engine still opens the scan and can
    // choose a stage without a camera.
    val cam = platform.camera
    val access = cam?.access() ?: CameraAccess.NONE
    // The scan is opened with the current access first; when access has to be asked for, the
    // answer comes back later through onCameraAccess.
    engine.openScan(kind, access)
    // Only the ASK value triggers a permission request; with any other value the scan opens with
    // that access as it stands.
    if (access == CameraAccess.ASK) cam?.requestAccess { ok -> engine.onCameraAccess(ok) }
}

/**
 * Full-screen passport / card scan overlay. Ink ground in both modes; it stays drawn through its exit fade.
 */
@Composable
fun ScanOverlay(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val sc = st.scan
    val shown by animateFloatAsState(
        targetValue = if (sc != null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "scan-shown",
    )
    // Keep the last state to draw through the exit fade.
    val last = remember { arrayOfNulls<ScanState>(1) }
    // The slot is a plain array and not Compose state, so writing it on each composition triggers
    // no recomposition; it only remembers the most recent non-null scan.
    if (sc != null) last[0] = sc
    // Before any scan has been opened there is nothing to draw, so nothing is composed.
    val draw = sc ?: last[0] ?: return
    // After closeScan the state is null, but the overlay keeps composing with the remembered state
    // until the fade-out reaches exactly 0.
    if (sc == null && shown == 0f) return
    // Back closes the scan only while it is open; during the exit fade the handler is disabled, so
    // Back goes to whatever lies beneath.
    BackHandler(enabled = sc != null) { engine.closeScan() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                alpha = shown
                // The scale grows linearly with the fade, from 0.98 when hidden to 1.0 when fully
                // shown; halfway through (shown 0.5) it is 0.99.
                scaleX = 0.98f + 0.02f * shown
                scaleY = 0.98f + 0.02f * shown
            }
            .background(V.ink)
            .probe("scan")
            .scrimTaps(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The body draws the remembered state, so the exit fade still shows the last stage rather
        // than an empty screen.
        ScanBody(
            engine = engine,
            sc = draw,
            platform = platform,
            blueLight = consoleThemeMode() == ThemeMode.BLUE,
        )
    }
}

/**
 * Translucent black drawn over the viewport outside the guide frame while the live preview is
 * showing.
 */
private val DIM = Color(0xB3000000)

/**
 * Near-white used for the corner ticks over the dimmed preview; without the dim layer the theme's
 * t1 is used.
 */
private val MARK = Color(0xFFF8F9F9)

/** Warm veil colour used in blue light mode. */
val BLUE_LIGHT_VEIL: Color = Color(0xA62A1200)

/** Cool white tint of the torch glyph while the torch is on. */
private val CoolWhite = Color(0xFFEAF4FF)

/** A photo chosen or taken for the open scan goes to the engine. */
fun onPhotoBytes(engine: RentafenEngine, bytes: ByteArray) = engine.scanCaptured(bytes)

/** A failed capture or pick shows its message on the scan. */
fun onPhotoError(engine: RentafenEngine, message: String) = engine.scanFailed(message)

@Composable
private fun ScanBody(
  engine: RentafenEngine,
  sc: ScanState,
  platform: RentafenPlatform,
  blueLight: Boolean,
) {
  val v = LocalVType.current
  val cam = platform.camera

  Column(Modifier.fillMaxSize()) {
    // ── Top bar: close · title · torch ──
    Row(
      Modifier.fillMaxWidth().height(ScanSlots.bar).padding(horizontal = 6.dp).probe("scan-bar"),
      verticalAlignment = Alignment.CenterVertically,
    ) {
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
      val torchA = animateFloatAsState(
        if (torchAvail) 1f else 0f, motionTween(240), label = "torch",
      )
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
                // The label and the state description both follow sc.torch, so a screen reader
                // hears the current state, not the action.
                contentDescription = if (sc.torch) "Torch on" else "Torch off"
                role = Role.Switch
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
    Box(
      Modifier.weight(1f).fillMaxWidth().probe("scan-view").clip(androidx.compose.foundation.shape.RoundedCornerShape(0.dp)),
      contentAlignment = Alignment.TopStart,
    ) {
      if (isCapturing) {
        // isCapturing already requires cam to be non-null; the preview receives the torch flag, so
        // turning the torch on is passed on here.
        cam!!.Preview(Modifier.fillMaxSize(), torch = sc.torch)
      }
      // Blue-light veil, faded in over a live preview that is not lensed.
      val veilA = animateFloatAsState(
        if (isCapturing && !cam!!.previewLensed && blueLight) 1f else 0f,
        motionTween(600, V.ease),
        label = "scan-veil",
      )
      // The veil target is 1 only for a live, non-lensed preview in blue light mode; the && chain
      // stops before cam!! whenever isCapturing is false. At alpha 0 the veil box is dropped
      // altogether.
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
          // The dim flag is isCapturing, so the area outside the frame is darkened only over a
          // live preview; otherwise the frame is filled with a solid surface.
          ScanStage.CAPTURE -> BoxWithConstraints(Modifier.fillMaxSize()) { GuideContent(sc.kind, isCapturing, this) }
          // REVIEW and UPLOADING share Review, so the photo stays on screen during the upload,
          // where Review dims it.
          ScanStage.REVIEW, ScanStage.UPLOADING -> Review(sc)
          ScanStage.DENIED -> Explain("Camera is off", "Allow the camera in Settings, or choose a photo instead.")
          ScanStage.NO_CAMERA -> Explain("No camera", "This device has no camera to scan with.")
        }
      }
    }

    // ── The engine's status line. ──
    Box(
      Modifier.fillMaxWidth().height(ScanSlots.line).padding(horizontal = 24.dp).probe("scan-line"),
      contentAlignment = Alignment.Center,
    ) {
      // A notice set by the engine replaces the stage text and is drawn in the brighter T1 colour;
      // the text is capped at two lines with an ellipsis.
      val line = scanLine(sc)
      BasicText(
        line, Modifier.a11yLive().testTag("rentafen-scan-line"),
        style = v.sans(13.sp, if (sc.notice != null) V.T1 else V.T2, lineHeight = 1.35f)
            .copy(textAlign = TextAlign.Center),
        maxLines = 2,
        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
      )
    }

    // ── Controls ──
    Box(
      Modifier.fillMaxWidth().height(ScanSlots.controls).padding(horizontal = 20.dp).probe("scan-controls"),
      contentAlignment = Alignment.Center,
    ) {
      // Controls crossfade on the same stage key and with the same timing as the viewport, so both
      // change together.
      androidx.compose.animation.Crossfade(
        sc.stage, Modifier.fillMaxSize(),
        animationSpec = motionTween(240, V.ease),
        label = "scan-controls",
      ) { st ->
        ScanBodyContent(engine, cam, st)
      }
    }
  }
}

/**
 * Any non-null notice wins over the stage text. For example, a DOCUMENT in UPLOADING with no
 * notice gives "Storing your document securely…", and DENIED or NO_CAMERA show the storage note.
 */
fun scanLine(sc: ScanState): String = sc.notice ?: when (sc.stage) {
    ScanStage.CAPTURE -> sc.kind.instruction
    ScanStage.REVIEW -> "Check the details are sharp and nothing is cut off"
    ScanStage.UPLOADING -> "Storing your ${what(sc.kind)} securely…"
    ScanStage.DENIED, ScanStage.NO_CAMERA ->
        "Stored encrypted. Shared only with the operator and border control, for booked trips."
}

/**
 * Noun for each kind used in the upload line; the when covers every kind, so adding a kind forces
 * a choice here.
 */
private fun what(k: ScanKind): String = when (k) {
    ScanKind.PASSPORT -> "passport photo page"
    ScanKind.DOCUMENT -> "document"
}

@Composable
private fun CaptureControls(engine: RentafenEngine, cam: DocumentCamera?) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Modifier order builds the shutter: an outer ring from the border, a 7dp gap from the
        // padding, then a filled disc. Because clickable comes after the padding, taps register on
        // the inner disc. With no camera the tap does nothing.
        Box(
            modifier = Modifier
                .size(ScanSlots.shutter)
                .clip(CircleShape)
                .border(3.dp, V.T1, CircleShape)
                .padding(7.dp)
                .clip(CircleShape)
                .background(V.T1)
                .testTag("rentafen-scan-shutter")
                .semantics { contentDescription = "Take photo" }
                .clickable { cam?.capture({ engine.scanCaptured(it) }, { engine.scanFailed(it) }) },
        )
        // The compact picker link sits at the start edge only when the camera can choose photos,
        // leaving the shutter centred.
        if (cam != null && cam.canChoosePhoto) {
            // Photo picker link at the start edge of the controls.
            Box(modifier = Modifier.align(Alignment.CenterStart)) { ChooseLink(engine, cam, true) }
        }
    }
}

// Shows the captured photo, or a placeholder when it is missing or cannot be decoded.
@Composable private fun Review(sc: ScanState) {
  val bytes = sc.shot
  // Decoding is remembered per array instance; a new array decodes again. An array that fails to
  // decode gives null, which shows the placeholder instead of throwing.
  val img = remember(bytes) {
    bytes?.let { b -> runCatching { decodeScan(b) }.getOrNull() }
  }
  // The photo is dimmed while it is being uploaded.
  val dimmed by animateFloatAsState(
    if (sc.stage == ScanStage.UPLOADING) 0.55f else 1f,
    motionTween(240, V.ease),
    label = "scan-review-dim",
  )

  // While uploading, the photo animates to 55% opacity and returns to full opacity in any other
  // stage.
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
 * Decodes through the Compose resources helper, which throws on bytes it cannot read; Review
 * catches that failure.
 */
private fun decodeScan(b: ByteArray): ImageBitmap = b.decodeToImageBitmap()

/**
 * Centered mark, heading and body text explaining the current scan state.
 */
@Composable
private fun Explain(title: String, body: String) {
    val t = LocalVType.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The idle app mark heads both the DENIED and NO_CAMERA explanations.
        RentafenAppMark(40.dp, MarkState.IDLE)
        Spacer(Modifier.height(16.dp))
        BasicText(
            text = title,
            modifier = Modifier.a11yHeading(),
            style = t.serif(24.sp).copy(textAlign = TextAlign.Center),
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        BasicText(
            text = body,
            style = t.sans(14.sp, V.t2, lineHeight = 1.45f).copy(textAlign = TextAlign.Center),
            maxLines = 4,
        )
    }
}

/**
 * A 4dp indeterminate bar sized to the container, above the reassuring line.
 * The sweep repeats every 1100ms; with Reduce Motion on, the bar holds still.
 */
@Composable
private fun UploadProgress() {
    val t = LocalVType.current
    // With Reduce Motion on, the infinite transition still runs, but its value is not used to
    // place the bar.
    val still = reduceMotion()
    val transition = rememberInfiniteTransition(label = "scan-upload")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "scan-upload-p",
    )
    Column(
        modifier = Modifier.fillMaxWidth().testTag("rentafen-scan-uploading"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(V.s3),
        ) {
            if (still) {
                // The still bar is a fixed 72dp segment in the middle of the track.
                Box(
                    modifier = Modifier.align(Alignment.Center).size(width = 72.dp, height = 4.dp).background(V.voice),
                )
            } else {
                // The bar is 32% of the track and slides from the start to the far end, then jumps
                // back. With a 300dp track the bar is 96dp and its offset runs from 0 to 204dp,
                // reaching 102dp at progress 0.5.
                val barWidth = maxWidth * 0.32f
                Box(
                    modifier = Modifier
                        .offset(x = (maxWidth - barWidth) * progress)
                        .width(barWidth)
                        .height(4.dp)
                        .background(V.voice),
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        BasicText(
            text = "Uploading. You can close this; it carries on.",
            style = t.sans(12.5.sp, V.t3, lineHeight = 1.3f),
            maxLines = 1,
        )
    }
}

/**
 * Two crossing diagonals from 25% to 75% of an 18dp square, at 85% white.
 */
@Composable
fun CloseGlyph() {
    Canvas(Modifier.size(18.dp)) {
        val w = size.width; val h = size.height; val s = 1.1.dp.toPx()
        drawLine(Color.White.copy(alpha = 0.85f), Offset(w * 0.25f, h * 0.25f), Offset(w * 0.75f, h * 0.75f), s)
        drawLine(Color.White.copy(alpha = 0.85f), Offset(w * 0.75f, h * 0.25f), Offset(w * 0.25f, h * 0.75f), s)
    }
}

// Flashlight outline, drawn brighter while the torch is on.
@Composable
private fun TorchGlyph(on: Boolean) {
    // A rectangle spanning 36–64% of the width and 30–66% of the height forms the torch head, with
    // a stem and a base line below; on is shown only by the colour.
    Canvas(Modifier.size(20.dp)) {
        val w = size.width; val h = size.height; val s = 1.1.dp.toPx()
        val c = if (on) CoolWhite else Color.White.copy(alpha = 0.75f)
        val bx = w * 0.36f;  val bw = w * 0.28f; val bt = h * 0.30f; val bb = h * 0.66f
        drawLine(c, Offset(bx, bt), Offset(bx, bb), s)
        drawLine(c, Offset(bx + bw, bt), Offset(bx + bw, bb), s)
        drawLine(c, Offset(bx, bb), Offset(bx + bw, bb), s)
        drawLine(c, Offset(bx, bt), Offset(bx + bw, bt), s)
        drawLine(c, Offset(w * 0.5f, h * 0.66f), Offset(w * 0.5f, h * 0.86f), 1.2.dp.toPx())
        drawLine(c, Offset(w * 0.3f, h * 0.86f), Offset(w * 0.7f, h * 0.86f), 1.2.dp.toPx())
    }
}

// Picks the controls shown for each scan stage.
@Composable
private fun ScanBodyContent(
    engine: RentafenEngine,
    cam: DocumentCamera?,
    stage: ScanStage,
) {
    // Picks the controls for each stage. The when covers every ScanStage, so a new stage needs a
    // branch here.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        when (stage) {
            ScanStage.CAPTURE -> CaptureControls(engine, cam)
            ScanStage.REVIEW -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Retake and Use photo split the row evenly; what each one does to the stage
                    // is left to the engine.
                    WidePill("Retake", solid = false) { engine.scanRetake() }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    WidePill("Use photo", solid = true) {
                        engine.scanUseAsync()
                    }
                }
            }
            ScanStage.UPLOADING -> UploadProgress()
            ScanStage.DENIED -> Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With no camera object, Open Settings does nothing; ChooseLink below draws
                // nothing when photos cannot be chosen.
                WidePill("Open Settings", solid = true) { cam?.openSettings() }
                ChooseLink(engine = engine, cam = cam)
            }
            ScanStage.NO_CAMERA -> Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Without a camera, the user gets the photo picker if there is one, and otherwise
                // a Close button in place of a dead end.
                if (cam?.canChoosePhoto == true) {
                    WidePill("Choose a photo", solid = true) {
                        cam.choosePhoto(
                            onImage = { bytes -> onPhotoBytes(engine, bytes) },
                            onError = { message -> onPhotoError(engine, message) },
                        )
                    }
                } else {
                    WidePill("Close", solid = false) { engine.closeScan() }
                }
            }
        }
    }
}

/* Scan capture viewfinder. The guide rectangle is drawn here (rounded frame +
 *  corner ticks); in dim mode everything outside it is darkened. A passport
 *  also carries the two MRZ lines. */

private fun guideLayerStrategy(g: GraphicsLayerScope) {
    // Offscreen compositing gives the canvas its own layer, so the BlendMode.Clear punch in
    // drawGuideFrame clears only the dim fill and leaves the camera preview beneath it showing.
    g.compositingStrategy = CompositingStrategy.Offscreen
}

/** Draws one L-shaped corner tick at (x, y), with arms of length dx and dy. */
private fun drawCornerTicks(canvas: DrawScope, color: Color, w: Float,
                            x: Float, y: Float, dx: Float, dy: Float) {
    // The signs of dx and dy set the direction of each arm; the top-right tick passes (-l, l), so
    // its arms run left and down from the corner.
    canvas.drawLine(color, Offset(x, y), Offset(x + dx, y), w, cap = StrokeCap.Round)
    canvas.drawLine(color, Offset(x, y), Offset(x, y + dy), w, cap = StrokeCap.Round)
}

private fun drawGuideFrame(kind: ScanKind, dim: Boolean, canvas: DrawScope) = with(canvas) {
    // The frame comes from guideRect using the kind's aspect, so the frame, the ticks and the MRZ
    // lines all share the same rectangle.
    val (o, r) = guideRect(canvas.size, kind.aspect)
    val radius = CornerRadius(14.dp.toPx())
    if (dim) {
        // The dim fill covers the whole canvas first; the clear that follows needs the offscreen
        // layer to cut the window out.
        canvas.drawRect(DIM)
        // Punch the guide area out of the dim layer.
        canvas.drawRoundRect(Color.Black, o, r, radius, blendMode = BlendMode.Clear)
    } else {
        canvas.drawRoundRect(V.s1, o, r, radius)
    }
    canvas.drawRoundRect(
        V.line2, o, r, radius,
        style = Stroke(width = 1.dp.toPx()),
    )
    // The ticks are drawn after the outline so they sit on top of it. Each arm is 26dp long and
    // 3dp wide with round caps.
    val mk = if (dim) MARK else V.t1
    val l = 26.dp.toPx()
    drawCornerTicks(canvas, mk, 3.dp.toPx(), o.x, o.y, l, l)
    drawCornerTicks(canvas, mk, 3.dp.toPx(), o.x + r.width, o.y, -l, l)
    drawCornerTicks(canvas, mk, 3.dp.toPx(), o.x, o.y + r.height, l, -l)
    drawCornerTicks(canvas, mk, 3.dp.toPx(), o.x + r.width, o.y + r.height, -l, -l)
    if (kind == ScanKind.PASSPORT) {
        // The MRZ is the bottom two lines of the data page.
        val y1 = o.y + r.height * 0.80f
        val y2 = o.y + r.height * 0.90f
        val x0 = o.x + r.width * 0.07f
        val x1 = o.x + r.width * 0.93f
        canvas.drawLine(V.line2, Offset(x0, y1), Offset(x1, y1), 1.dp.toPx())
        canvas.drawLine(V.line2, Offset(x0, y2), Offset(x1, y2), 1.dp.toPx())
    }
}

// ── Guide graphics ──────────────────────────────────────────────────────────────

@Composable
private fun GuideContent(kind: ScanKind, dim: Boolean, scope: BoxWithConstraintsScope) {
    Canvas(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Tilts the guide back by 4 degrees about the X axis; the camera distance is
                // scaled by density so the perspective stays the same across screens.
                rotationX = 4f
                cameraDistance = 12f * density
                val tilt = 4f / 18f
                transformOrigin = TransformOrigin(.5f, 0f)
                // Shrinks the guide to offset the tilt. With tilt 4/18 ≈ 0.222, the lerp gives ≈
                // 0.178, the denominator ≈ 0.857 and windowR ≈ 0.778/0.857 ≈ 0.908, so the frame
                // is drawn at about 91% of its size.
                val windowR = ((1f - tilt) / (1f - kotlin.math.abs(2f * (.5f - androidx.compose.ui.util.lerp(.08f, .52f, tilt)) * tilt)))
                scaleX = windowR
                scaleY = windowR
                // The layer reads the values left after the block runs, so this last origin, the
                // centre, applies to both the rotation and the scale; the earlier top-edge origin
                // has no effect.
                transformOrigin = TransformOrigin(.5f, .5f)
                guideLayerStrategy(this)
            }
    ) {
        drawGuideFrame(kind, dim, this)
    }
}

@Composable
private fun ChooseLink(engine: RentafenEngine, cam: DocumentCamera?, compact: Boolean = false) {
  // When photos cannot be chosen the link composes nothing at all, so the callers do not need to
  // check.
  if (cam == null || !cam.canChoosePhoto) return
  val t = LocalVType.current
  // Compact mode is a 96dp box with a two-line label beside the shutter; the full form spans the
  // width below Open Settings.
  Box(
      Modifier.run { if (compact) width(96.dp) else fillMaxWidth() }
        .height(44.dp)
        .testTag("rentafen-scan-choose")
        .clickable { cam.choosePhoto({ b -> onPhotoBytes(engine, b) }, { m -> onPhotoError(engine, m) }) },
      contentAlignment = Alignment.Center,
  ) {
    BasicText(
        text = if (compact) "Choose\na photo" else "Choose a photo instead",
        style = t.sans(13.sp, V.t2, FontWeight.Medium, 1.25f).copy(textAlign = TextAlign.Center),
        maxLines = 2,
    )
  }
}

/**
 * The frame fills the width minus a margin on each side (6.15% of the width by default), with its
 * height set by the aspect; a frame that would be too tall is fitted to the height instead. For a
 * 400×800 view with aspect 1.42, the margin is 24.6, the size is 350.8×247.0 and the top is at
 * 276.5. For an 800×400 view the height is clamped to 301.6 and the width becomes 428.3.
 */
fun guideRect(view: Size, aspect: Float, marginPx: Float = view.width * 0.0615f): Pair<Offset, Size> {
  var w = view.width - marginPx * 2
  var h = w / aspect
  val maxH = view.height - marginPx * 2
  if (h > maxH) {
    h = maxH
    w = h * aspect
  }
  val x = (view.width - w) / 2f
  val y = (view.height - h) / 2f
  return Offset(x, y) to Size(w, h)
}
