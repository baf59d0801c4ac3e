/*
 * Draws the full-screen e-sign flow over the app whenever the app state holds an e-sign state, and
 * keeps drawing the last one while it fades out. The screen is a column of fixed-height slots: a
 * bar with close and title, the three-step row, a crossfading stage body, an instruction line, a
 * crossfading action pill and a paper-copy link. Which body and which action appear is chosen only
 * by the current stage. User input goes to the engine (name edits, finished strokes, consent,
 * continue, sign, close), and the UI reads results back from the next state rather than holding
 * its own copy. The only local state is the stroke being drawn on the signature pad, stored in
 * 0..1 coordinates relative to the pad.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

/**
 * Fixed dark ink for signature strokes; the pad background is always white, so this colour does
 * not follow the theme.
 */
private val PAD_INK = Color(18, 22, 38)

/**
 * Entry point for the overlay. `shown` animates between 0 and 1 over 240 ms, and the overlay
 * composes nothing once the state is gone and the fade has reached 0.
 */
@Composable
fun EsignOverlay(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val e = st.esign
    val shown by animateFloatAsState(
        targetValue = if (e != null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "esign-shown"
    )
    // Keeps the last state so the body can still be drawn while the overlay fades out.
    val last = remember { arrayOfNulls<EsignState>(1) }
    // The holder is a plain array, not snapshot state, so writing to it during composition does
    // not trigger another recomposition; it just remembers the newest non-null state.
    if (e != null) { last[0] = e }
    val draw = e ?: last[0]
    // Cases: state present means draw it. State null with `shown` at 0.5 means draw the remembered
    // one while it fades. State null with `shown` at 0 means stop. `draw` can also be null when no
    // state has ever been set.
    if (draw == null || (e == null && shown == 0f)) {
        // Drop the remembered state once fully faded, so it is not held after the overlay has
        // gone.
        if (e == null && shown == 0f) { last[0] = null }
        return
    }
    // Back closes the flow only while a state is present and no request is running. During the
    // fade-out `e` is null, so Back passes through. The lambda is remembered per engine so the
    // handler is not rebuilt on every frame.
    BackHandler(enabled = e != null && !e.busy, onBack = remember(engine) { { engine.closeEsign() } })
    // The whole overlay fades with `shown` and slides down as it hides. At shown 0.5 it is half
    // transparent and 20 px lower; at 0 it is 40 px lower.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = shown; translationY = (1f - shown) * 40f }
            .background(V.ink)
            .probe("esign")
            .testTag("rentafen-esign")
            .scrimTaps(),
        contentAlignment = Alignment.TopStart
    ) {
        // `draw` is either the live state or, during the fade-out, the last one seen.
        EsignBody(engine, draw, platform)
    }
}

/**
 * Every band except the stage body has a fixed height from EsignSlots, and the body takes the
 * remaining weight. This keeps the bands in place when the stage changes.
 */
@Composable
private fun EsignBody(engine: RentafenEngine, e: EsignState, platform: RentafenPlatform) {
    val t = LocalVType.current
    // One scope serves the suspend calls launched from the paper link and from the action pills.
    val scope = rememberCoroutineScope()
    // imePadding lifts the whole column above the keyboard while the name field has focus.
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(
            Modifier.fillMaxWidth().height(EsignSlots.bar).padding(horizontal = 6.dp).probe("esign-bar"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Close is disabled while busy, matching the Back handler, so an in-flight request
            // cannot be abandoned from the UI.
            Box(
                Modifier.hitTarget(44.dp).clip(CircleShape).testTag("rentafen-esign-close")
                    .semantics {
                        role = Role.Button; contentDescription = "Close"
                    }
                    .clickable(enabled = !e.busy) { engine.closeEsign() },
                contentAlignment = Alignment.Center,
            ) { CloseGlyph() }
            BasicText(
                "Sign the contract",
                Modifier.a11yHeading().weight(1f).testTag("rentafen-esign-title"),
                t.sans(16.sp, V.T1, FontWeight.Medium, lineHeight = 1.2f)
                    .copy(textAlign = TextAlign.Center),
                maxLines = 1,
            )
            // Empty box the same size as the close button, so the weighted title stays centred on
            // the screen.
            Box(Modifier.size(44.dp))
        }
        EsignSteps(esignStepIndex(e.stage))
        Box(
            Modifier.weight(1f).fillMaxWidth().probe("esign-body"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The crossfade is keyed on the stage, so the outgoing body keeps its old stage while
            // reading the current `e`.
            Crossfade(
                e.stage,
                Modifier.fillMaxSize(),
                motionTween(240, V.Ease),
                label = "esign-stage",
            ) { stage ->
                ESignStageBody(e, platform, engine, stage)
            }
        }
        // The instruction band keeps its height even when there is no line. A null from esignLine
        // becomes empty text, not a removed slot.
        Box(
            Modifier.fillMaxWidth().height(EsignSlots.line).padding(horizontal = 24.dp).probe("esign-line"),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(
                esignLine(e) ?: "",
                Modifier.testTag("rentafen-esign-line"),
                t.sans(13.sp, V.T2, lineHeight = 1.35f)
                    .copy(textAlign = TextAlign.Center),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        Box(
            Modifier.fillMaxWidth().height(EsignSlots.actions).padding(horizontal = 20.dp).padding(bottom = 12.dp)
                .probe("esign-actions"),
            contentAlignment = Alignment.Center,
        ) {
            // Same crossfade keying as the body, so the pill changes in step with the stage
            // content.
            Crossfade(
                e.stage,
                Modifier.fillMaxSize(),
                motionTween(240, V.Ease),
                label = "esign-actions",
            ) { stage ->
                EsignStageAction(e, scope, engine, stage)
            }
        }
        Box(
            Modifier.fillMaxWidth().height(EsignSlots.foot).padding(horizontal = 20.dp).probe("esign-foot"),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The paper link is hidden on the result stage and when the reason is
            // "already_signed". Hiding uses alpha, not removal, so the footer keeps its layout,
            // and the click is disabled in the same cases.
            val paper = e.stage != EsignStage.RESULT && e.reason != "already_signed"
            Row(
                Modifier.graphicsLayer { alpha = if (paper) 1f else 0f }
                    .clip(RoundedCornerShape(V.RPill))
                    .testTag("rentafen-esign-paper")
                    .clickable(enabled = paper && !e.busy) {
                        // choosePaper is suspending, so it runs in the screen's scope, not inside
                        // the click handler.
                        scope.launch { choosePaper(engine) }
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .semantics {
                        role = Role.Button
                        contentDescription = "Prefer paper? Print, sign and scan it instead"
                    },
                verticalAlignment = Alignment.Top,
            ) {
                BasicText("Prefer paper? ", style = t.sans(13.sp, V.T3, lineHeight = 1.3f), maxLines = 1)
                BasicText(
                    "Print, sign and scan it instead",
                    style = t.sans(13.sp, V.T1, FontWeight.Medium, lineHeight = 1.3f),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Stage → the instruction above the action band. Null = no instruction row at all (CONSENT once
 * ticked has none). A non-null [EsignState.line] replaces the stage default.
 */
internal fun esignLine(e: EsignState): String? = e.line ?: when (e.stage) {
    // `reachedEnd` is checked first, so the specimen note disappears once the last page is
    // reached.
    EsignStage.READ -> when {
        e.reachedEnd -> "You have reached the end."
        e.specimen -> "Specimen for testing. Not a contract. Read to the last page to continue."
        else -> "Read to the last page to continue."
    }
    // Returns null once consent is given, which empties the instruction band.
    EsignStage.CONSENT -> if (e.consented) null else "Tick the box to agree."
    // Checks run in order. An invalid name wins even when ink is present. With a valid name, an
    // inkPixels value of 599 still asks for a signature, and 600 or more moves on to the phone
    // confirmation line.
    EsignStage.SIGN -> when {
        !nameOk(e.name) -> "Type your full name."
        inkPixels(e.strokes) < 600 -> "Draw your signature in the box."
        else -> "Your phone asks you to confirm it's you."
    }
    else -> null
}

/**
 * The three steps — the CURRENT step in a voice pill with higher-ink text, completed steps
 * slightly fainter, future steps dim. The row's height is fixed while each step's alpha animates
 * on the graphics layer.
 */
@Composable
private fun EsignSteps(current: Int) {
    val t = LocalVType.current
    Row(
        Modifier
            .fillMaxWidth()
            .height(EsignSlots.steps)
            .padding(horizontal = 20.dp)
            .probe("esign-steps"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Labels are indexed 0..2 and compared against `current`.
        listOf("Read", "Agree", "Sign").forEachIndexed { i, s ->
            val on = i == current
            // With current = 1: Read is done (0.75 alpha), Agree is on (1), Sign is upcoming
            // (0.45).
            val done = current > i
            // One animation per step index, so each pill fades on its own when the current step
            // moves.
            val alpha by animateFloatAsState(
                if (on) 1f else if (done) 0.75f else 0.45f,
                animationSpec = motionTween<Float>(240, V.ease),
                label = "esign-step-$i",
            )
            Row(
                Modifier
                    .weight(1f)
                    .height(28.dp)
                    .graphicsLayer { this.alpha = alpha }
                    .clip(RoundedCornerShape(V.rPill))
                    .background(if (on) V.voiceSoft else Color.Transparent)
                    .testTag("rentafen-esign-step-${s.lowercase()}")
                    .semantics {
                        // For example, with current = 1 the second pill reads "step 2 of 3, Agree,
                        // current".
                        contentDescription = "step ${i + 1} of 3, $s, " +
                            if (on) "current"
                            else if (done) "complete"
                            else "upcoming"
                    },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    text = "${i + 1}  $s",
                    style = t.sans(
                        12.5.sp,
                        if (on) V.t1 else V.t2,
                        FontWeight.Medium,
                        1.2f,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Prefixes the device's default time-zone id, then formats in that same zone with US English month
 * abbreviations and a 24-hour clock. Output is the zone id, a space, then a value like month
 * abbreviation, day, comma, year and HH:mm.
 */
internal fun formatEsignTimestamp(millis: Long): String =
    java.util.TimeZone.getDefault().id + " " + SimpleDateFormat("MMM d, yyyy HH:mm", Locale.US)
        .apply { timeZone = TimeZone.getDefault() }
        .format(Date(millis))

/** Centered explanation block: an optional heading above a body line. */
@Composable
private fun EsignExplain(title: String?, body: String) {
    val t = LocalVType.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With no title, the body sits alone, with no heading and no spacer.
        if (title != null) {
            BasicText(
                title,
                Modifier.a11yHeading().testTag("rentafen-esign-state-title"),
                style = t.serif(22.sp, V.t1).copy(textAlign = TextAlign.Center),
            )
            Spacer(Modifier.height(10.dp))
        }
        BasicText(
            body,
            Modifier.testTag("rentafen-esign-state-line"),
            style = t.sans(14.sp, V.t2, lineHeight = 1.45f).copy(textAlign = TextAlign.Center),
        )
    }
}

// This excerpt covers the consent block of the e-sign screen: a scrollable column holding a
// checkbox row with the consent text and a small tick mark.
@Composable private fun ConsentBody(engine: RentafenEngine, e: EsignState) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Scrollable so long consent text still fits above the fixed action band.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The box, border and tick all read the engine's `consented` flag, so a tap shows nothing
        // until submitConsent leads to a new state.
        val consenting = e.consented
        // The whole card is one toggleable with the checkbox role, so a tap anywhere toggles it
        // and assistive tools announce it as a checkbox. Toggling is blocked while busy.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(V.RCard))
                .background(V.S2)
                .border(1.dp, if (consenting) V.T2 else V.Line2, RoundedCornerShape(V.RCard))
                .toggleable(value = consenting, enabled = !e.busy, role = Role.Checkbox, onValueChange = { v ->
                    scope.launch { submitConsent(engine, v) }
                })
                .padding(16.dp)
                .testTag("rentafen-esign-consent")
                .semantics { contentDescription = "Consent to e-sign documents: ${e.begin?.consentText.orEmpty()}" },
        ) {
            Box(
                Modifier.size(26.dp).clip(RoundedCornerShape(6.dp)).background(if (consenting) V.T1 else Color.Transparent)
                    .border(1.5.dp, if (consenting) V.T1 else V.T2, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The tick is drawn in V.Ink on top of the box filled with V.T1.
                val c = V.Ink
                // The tick is always composed and only its alpha changes, so the box never re-lays
                // out.
                Canvas(Modifier.size(14.dp).graphicsLayer { alpha = if (e.consented) 1f else 0f }) {
                    val stroke = Stroke(width = 2.4f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    // The first leg runs from 3 px in at 55% height down to 42% width and 85%
                    // height. The second leg rises from there to 3 px short of the right edge at
                    // 18% height.
                    drawLine(c, Offset(3f, size.height * 0.55f), Offset(size.width * 0.42f, size.height * 0.85f), stroke.width, stroke.cap)
                    drawLine(c, Offset(size.width * 0.42f, size.height * 0.85f), Offset(size.width - 3f, size.height * 0.18f), stroke.width, stroke.cap)
                }
            }
            Spacer(Modifier.width(14.dp))
            // Shows nothing when the begin payload is missing.
            BasicText(
                e.begin?.consentText.orEmpty(),
                Modifier.weight(1f).testTag("rentafen-esign-consent-text"),
                style = t.sans(15.sp, V.T1, lineHeight = 1.5f),
            )
        }

    }
}

// The body of the signing form: the name field, the signature label with its
// clear button, and the signature pad.
@Composable
private fun SignBody(engine: RentafenEngine, e: EsignState) {
    val t = LocalVType.current
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // --- Full legal name. ---
        FieldLabel("Your full name")
        Spacer(Modifier.height(6.dp))
        // Pill-shaped text field: a placeholder and the editable text share one box.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .probe("esign-name")
                .clip(RoundedCornerShape(V.RPill))
                .background(V.S2)
                .border(1.dp, V.Line2, RoundedCornerShape(V.RPill))
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // Placeholder shown under the field while it is empty.
                if (e.name.isEmpty()) {
                    BasicText(
                        "As it appears in the contract",
                        style = t.sans(15.sp, V.T3),
                        maxLines = 1,
                    )
                }
                // The field shows `e.name`, so typed text appears only after engine.esignName
                // updates the state.
                BasicTextField(
                    value = e.name,
                    onValueChange = { engine.esignName(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("rentafen-esign-name")
                        .semantics {
                            contentDescription = "Full legal name"
                            stateDescription = "Edit to change"
                        },
                    enabled = !e.busy,
                    textStyle = t.sans(15.sp, V.T1),
                    cursorBrush = SolidColor(V.Voice),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Done,
                    ),
                )
            }
        }

        Spacer(Modifier.height(18.dp))

        // --- E-signature: a signature pad. ---
        val hasInk = e.strokes.isNotEmpty()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label takes the free width, which pushes Clear to the right edge.
            Box(Modifier.weight(1f)) { FieldLabel("Your signature") }
            // "Clear" only works once something has been drawn.
            Box(
                modifier = Modifier
                    .height(30.dp)
                    .graphicsLayer { alpha = if (hasInk) 1f else 0f }
                    .clip(RoundedCornerShape(V.RPill))
                    .testTag("rentafen-esign-clear")
                    .clickable(enabled = hasInk && !e.busy) { engine.esignClearInk() }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    "Clear",
                    style = t.sans(13.sp, V.T1, FontWeight.Medium, 1.2f),
                )
            }
        }
        Spacer(Modifier.height(6.dp))

        // --- The pad. ---
        SignaturePad(
            strokes = e.strokes,
            enabled = !e.busy,
            onStroke = { stroke -> engine.esignStroke(stroke) },
        )
    }
}

/**
 * The signature surface: a 3:1 window on a white card, with a centered "Sign here" hint while
 * empty. Pointer input collects the live stroke while a finger is down and hands the finished
 * stroke to [onStroke] on lift (and on gesture cancel, so an interrupted stroke is not lost).
 * Points are stored normalized to the pad size, clamped to 0..1.
 */
@Composable
private fun SignaturePad(
    strokes: List<List<InkPoint>>,
    enabled: Boolean,
    onStroke: (List<InkPoint>) -> Unit,
) {
    val tokens = LocalVType.current
    // Points of the stroke under the finger. It is a snapshot list, so each added point redraws
    // the canvas.
    val live = remember { mutableStateListOf<InkPoint>() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f)
            .probe("esign-pad")
            .clip(RoundedCornerShape(V.RCard))
            .background(Color.White)
            .border(1.dp, V.Line2, RoundedCornerShape(V.RCard))
            .testTag("rentafen-esign-pad")
            .semantics { padSemantics() },
        contentAlignment = Alignment.TopStart,
    ) {
        // The hint disappears as soon as a drag starts, even before the first stroke is committed.
        if (strokes.isEmpty() && live.isEmpty()) {
            BasicText(
                text = "Sign here",
                modifier = Modifier.align(Alignment.Center),
                style = tokens.sans(14.sp, Color(0xFF8A8F9C)),
            )
        }
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(enabled) {
                    if (!enabled) return@pointerInput
                    // Drag detection starts only after touch slop, so a tap with no movement
                    // records no stroke.
                    detectDragGestures(
                        onDragStart = { start ->
                            live.clear()
                            live += InkPoint(
                                x = (start.x / size.width).coerceIn(0f, 1f),
                                y = (start.y / size.height).coerceIn(0f, 1f),
                            )
                        },
                        onDrag = { change, _ ->
                            live += InkPoint(
                                x = (change.position.x / size.width).coerceIn(0f, 1f),
                                y = (change.position.y / size.height).coerceIn(0f, 1f),
                            )
                        },
                        onDragEnd = {
                            if (live.isNotEmpty()) onStroke(live.toList())
                            live.clear()
                        },
                        onDragCancel = {
                            if (live.isNotEmpty()) onStroke(live.toList())
                            live.clear()
                        },
                    )
                },
        ) {
            // Reading `live` and `strokes` here makes the canvas redraw when either changes.
            drawSignature(strokes, live)
        }
    }
}

@Composable
private fun ESignStageBody(
    e: EsignState,
    platform: RentafenPlatform,
    engine: RentafenEngine,
    stage: EsignStage,
) {
    // Each stage gets its own test tag from its key.
    Box(
        modifier = Modifier.fillMaxSize().testTag("rentafen-esign-stage-${stage.key}"),
        contentAlignment = Alignment.Center,
    ) {
        when (stage) {
            EsignStage.LOADING -> EsignExplain(null, "Opening your contract…")

            EsignStage.READ -> {
                // Both the document and a platform renderer are needed; either one missing falls
                // back to the explanation.
                val pdf = e.pdf
                val pdfSeam = platform.pdf
                if (pdf != null && pdfSeam != null) {
                    DocumentPages(
                        document = pdf,
                        pdf = pdfSeam,
                        modifier = Modifier.fillMaxSize(),
                        onPage = { page -> engine.esignPages(page) },
                        onReachedEnd = { engine.esignReachedEnd() },
                    )
                } else {
                    // No document or no renderer on this platform: nothing can be read
                    // before signing, so the way through is the paper copy.
                    EsignExplain(
                        title = "Cannot show it here",
                        body = "This device cannot show the contract in the app, so it cannot " +
                            "be signed here. Choose the paper copy below.",
                    )
                }
            }

            // Consent and signing bodies read all their state from `e`.
            EsignStage.CONSENT -> ConsentBody(engine, e)

            EsignStage.SIGN -> SignBody(engine, e)

            // An explicit result title wins; otherwise the title comes from the status, and the
            // body falls back to a fixed line.
            EsignStage.RESULT -> EsignExplain(
                title = e.resultTitle ?: esignResultTitle(e.status),
                body = e.tell ?: "We check it with the operator before we confirm anything.",
            )

            // The refusal body is empty when the engine supplies no text.
            EsignStage.REFUSED -> EsignExplain(
                title = e.resultTitle ?: esignRefusalTitle(e.reason),
                body = e.tell.orEmpty(),
            )
        }
    }
}

// The action button for one e-sign stage, centred in the space it is given.
@Composable
private fun EsignStageAction(e: EsignState, scope: CoroutineScope, engine: RentafenEngine, stage: EsignStage) {
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        when (stage) {
            // The empty box keeps the action band filled while loading.
            EsignStage.LOADING -> Box(Modifier.fillMaxSize())
            // Reading must reach the last page before Continue is enabled.
            EsignStage.READ -> WidePill("Continue", true, e.reachedEnd && !e.busy) { scope.launch { continueFromRead(engine) } }
            EsignStage.CONSENT -> WidePill("Continue", true, e.consented && !e.busy) { engine.esignContinueFromConsent() }
            // The label switches while busy, while `canSign` alone decides whether the pill is
            // enabled.
            EsignStage.SIGN -> WidePill(if (e.busy) "Waiting for your phone…" else "Sign", true, e.canSign) { scope.launch { signDocument(engine) } }
            EsignStage.RESULT -> WidePill("Done", true) { engine.closeEsign() }
            EsignStage.REFUSED -> {
                // Only the "step_up" reason offers a code by email; any other refusal reason just
                // closes.
                if (e.reason == "step_up") WidePill("Email me a code", true) { scope.launch { stepUpVerify(engine) } }
                else WidePill("Close", false) { engine.closeEsign() }
            }
        }
    }
}

/**
 * One accessibility label for the whole pad.
 */
private fun SemanticsPropertyReceiver.padSemantics()
{
  contentDescription = "Draw your signature here"
}

// Draws the baseline, then every finished stroke plus the one being drawn, in normalized pad coordinates.
private fun DrawScope.drawSignature(strokes: List<List<InkPoint>>, live: SnapshotStateList<InkPoint>) {
  // All points are stored as 0..1 fractions and are scaled here by the current pad size.
  val w = size.width
  val h = size.height
  // Pen width scales with pad width: 600 px gives 6.4 px, and 900 px gives 9.6 px.
  val pen = 3.2f * (w / 600f) * 2f

  val base = Color(0xFFD5D8DF)
  val b = base

  // baseline
  drawLine(b, Offset(w * .06f, h * .76f), Offset(w * .94f, h * .76f), strokeWidth = 1.dp.toPx())

  // The live stroke is appended last, so it draws above committed ink. Its snapshot copy keeps
  // iteration stable.
  for (s in strokes + listOf(live.toList())) {
    if (s.isEmpty()) continue
    // A one-point stroke is drawn as a dot whose diameter equals the line width, so it is still
    // visible.
    if (s.size == 1)
      drawCircle(PAD_INK, pen / 2, Offset(s[0].x * w, s[0].y * h))
    // Each pair of neighbouring points becomes a segment; the round caps cover the joints between
    // segments.
    for (i in 1 until s.size)
      drawLine(PAD_INK, Offset(s[i - 1].x * w, s[i - 1].y * h), Offset(s[i].x * w, s[i].y * h), strokeWidth = pen, cap = StrokeCap.Round)
  }
}
