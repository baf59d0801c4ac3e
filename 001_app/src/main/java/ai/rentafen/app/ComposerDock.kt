/*
 * Renders the persistent composer: a pill-shaped row with a single-line text field, an optional
 * mic and a send button, and routes taps, focus, typing and sends into RentafenEngine.
 * ComposerDock owns the field and arrival-counter state holders and passes them to private
 * helpers, so typing, prefill, sending and dictation all write the same TextFieldValue. When the
 * platform offers an available recorder, a DictationController drives the mic and an overlay that
 * crossfades with the field. Each non-blank transcript is appended to the field and bumps the
 * arrival counter, which replays a left-to-right reveal wipe. MicButton and DictationStatus only
 * read the controller's phase, level and elapsed seconds.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion

/**
 * Border colour of the mic ring; MicButton is its only user.
 */
private val MicRing = Color(0x574879EF)

/**
 * A getter rather than a stored value, so V.link is read again each time DictationStatus draws a
 * bar.
 */
private val ListeningBar: Color
    get() = V.link

/**
 * One level bar per entry, five in all; each factor times the animated level gives that bar's
 * vertical scale, e.g. a level of 0.5 scales the middle bar to 0.42 of its 18dp height.
 */
val BAR_K = floatArrayOf(0.38f, 0.66f, 0.84f, 0.6f, 0.32f)

/**
 * The persistent dock: a pill holding the text field, the optional mic and the send button.
 * Tapping the dock or focusing the field opens the agent.
 */
@Composable
fun ComposerDock(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier) {
    // Typography source for every text style in the dock and its helpers.
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Kept as the holder rather than only a delegate, so the private helpers and the dictation
    // callback can write the field outside this composable's scope.
    val fieldState = remember { mutableStateOf(TextFieldValue("")) }
    var field by fieldState
    val text = field.text
    // Read once per composition; it is passed to MicButton and DictationStatus and decides whether
    // the arrival wipe animates or snaps.
    val reduced = reduceMotion()

    // Ink-under-a-wipe on arrival: arriving text is revealed by a one-shot left→right wipe,
    // 560ms ease. Reduced motion collapses it to the plain text.
    val arrivalState = remember { mutableIntStateOf(0) }
    // Starts at 0, so the wipe effect does nothing on first composition; only an increment from
    // onDictationSpoken replays the wipe.
    val arrival by arrivalState
    // Starts fully revealed (1f), so typed and prefilled text shows whole until a dictation
    // arrival resets it.
    val wipe = remember { Animatable(1f) }

    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // A one-element array used as a mutable box that survives recomposition; writing it does not
    // trigger recomposition, unlike state. It is seeded with the sheet state at first composition.
    val wasOpen = remember { BooleanArray(1) { st.sheetOpen } }

    // When the sheet closes, the dock drops its focus.
    LaunchedEffect(st.sheetOpen) {
        // Only an open-to-closed transition clears focus. The first run with a closed sheet, and
        // any opening, leave focus alone.
        if (wasOpen[0] && !st.sheetOpen) focusManager.clearFocus()
        wasOpen[0] = st.sheetOpen
    }
    // Remembered per engine, so one lambda instance serves the pill's click, the field's focus
    // callback and the key of the arrival callback below.
    val toAgent: () -> Unit = remember(engine) { { engine.openAgent() } }

    // A dictation transcript is appended to the dock with the cursor at the end, opens the agent,
    // triggers the wipe and focuses the field where the platform wants it.
    val onArriveState = rememberUpdatedState(
        remember(toAgent, platform) {
            { arrived: String ->
                if (arrived.isNotBlank()) onDictationSpoken(toAgent, platform, fieldState, arrivalState, focus, arrived)
            }
        },
    )

    // Dictation is optional: without an available recorder there is no controller.
    val dict = remember(platform) {
        // The controller exists only when the platform exposes a recorder whose available flag is
        // true; otherwise dict is null, the mic is absent and the overlay never shows. Its arrive
        // callback reads onArriveState at call time, so the controller, remembered only per
        // platform, still calls the newest arrival lambda.
        platform.dictation
            ?.takeIf { it.available }
            ?.let { rec ->
                DictationController(rec, scope, { engine.transcribe(it) }, { arrived -> onArriveText(onArriveState, arrived) })
            }
    }
    // Runs when dict changes or the dock leaves composition, so the old controller is cancelled.
    DisposableEffect(dict) { dictationEffect(dict, this) }

    // Take a pending prefill: fill the field with the cursor at the end and focus it.
    LaunchedEffect(st.dockPrefill) {
        // Fills the field and then reports the prefill as taken to the engine; a rerun with a null
        // prefill does nothing. Focusing the field also fires its focus callback, which opens the
        // agent. runCatching keeps a requestFocus failure from crashing the effect.
        st.dockPrefill?.let { prefill ->
            field = TextFieldValue(prefill, TextRange(prefill.length))
            engine.dockPrefillTaken()
            runCatching { focus.requestFocus() }
        }
    }

    // Keyed on the counter: each arrival cancels any running wipe and starts a new one, so a
    // second transcript mid-wipe restarts the reveal from the left.
    LaunchedEffect(arrival) {
        if (arrival > 0) {
            // Hides the whole content first. With reduced motion it snaps straight back to 1, so
            // the text appears at once with no sweep.
            wipe.snapTo(0f)
            if (reduced) {
                wipe.snapTo(1f)
            } else {
                // A plain 560ms tween with V.ease, not motionTween; the reduced-motion branch
                // above handles the no-animation case.
                wipe.animateTo(1f, tween(560, easing = V.ease))
            }
        }
    }

    // Back cancels an in-flight recording; Escape is handled by onPreviewKeyEvent below.
    BackHandler(enabled = dict?.phase == DictationPhase.RECORDING) { dict?.cancel() }

    // Without a controller the phase is IDLE, so overlayOn is false and the field stays enabled.
    val phase = dict?.phase ?: DictationPhase.IDLE
    val note = dict?.note
    // While the agent is thinking or a message is sending, both the button and the IME Send action
    // are blocked.
    val busy = st.thinking || st.messageSending

    // Re-created when text changes, so the lambda sends the text as it was at this composition.
    // Must match canSend below, or the button and the IME Send action would disagree.
    val send: () -> Unit = remember(text, busy, dict, scope, engine) {
        { sendIfReady(text, busy, dict, scope, fieldState, engine) }
    }

    // The field and the dictation overlay crossfade.
    val overlayOn = phase == DictationPhase.RECORDING || phase == DictationPhase.TRANSCRIBING
    // A dictation note takes precedence: while a note is set, the field and the overlay both fade
    // to 0 and the note text shows in their place.
    val fieldAlpha by animateFloatAsState(
        targetValue = if (!overlayOn && note == null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "field",
    )
    // Visible only while recording or transcribing and no note is shown.
    val overlayAlpha by animateFloatAsState(
        targetValue = if (overlayOn && note == null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "overlay",
    )

    // Modifier order matters: key handling wraps the whole pill, and clickable comes after clip
    // and before the inner padding, so the entire rounded pill, padding included, opens the agent
    // without a ripple.
    Row(
        modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .height(V.dockHeight)
            .probe("dock")
            .onPreviewKeyEvent { event ->
                // Escape cancels an active dictation.
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape && dict?.busy == true) {
                    // Reached only when dict?.busy == true, which also smart-casts dict to
                    // non-null. Returning true consumes Escape so the field never sees it; every
                    // other key returns false and passes through.
                    dict.cancel(); true
                } else false
            }
            .clip(RoundedCornerShape(V.rPill))
            .background(V.s2)
            .border(1.dp, V.line2, RoundedCornerShape(V.rPill))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = "Open the conversation",
                role = Role.Button,
                onClick = toAgent,
            )
            .padding(start = 18.dp, end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Field, hint, dictation overlay and note stacked in place.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .height(V.dockHeight),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Both the hint and the text field sit inside this box, so the wipe and the field fade
            // apply to them together.
            Box(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer { this.alpha = fieldAlpha }
                    .drawWithContent {
                        // Reveal-wipe: only the already wiped part of the content is drawn.
                        if (wipe.value >= 1f) {
                            // Full reveal draws without a clip.
                            drawContent()
                        } else {
                            // Draws only the left part of the content. For example, wipe 0.25 on a
                            // 200px-wide field shows the first 50px.
                            clipRect(right = size.width * wipe.value) { this@drawWithContent.drawContent() }
                        }
                    },
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is declared before the field, so it is drawn beneath it, and only while
                // the field is empty.
                if (text.isEmpty()) {
                    // Keyed on the armed option id, so switching between the generic hint and the
                    // ask-operator hint crossfades instead of jumping.
                    Crossfade(
                        targetState = st.askOperator?.optionId,
                        animationSpec = motionTween(240),
                        label = "dock-armed",
                    ) { armedOption -> askOperatorRow(st, t, armedOption) }
                }
                // Every edit passes through onValueChange's length cap. Gaining focus opens the
                // agent. The field is disabled while the dictation overlay is on, and the IME Send
                // key calls the same send lambda as the button.
                BasicTextField(
                    value = field,
                    onValueChange = { newValue -> onValueChange(st, toAgent, fieldState, newValue) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("rentafen-dock-field")
                        .focusRequester(focus)
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused) toAgent()
                        }
                        .semantics(mergeDescendants = false) {
                            contentDescription = "Ask anything"
                        },
                    enabled = !overlayOn,
                    textStyle = t.sans(15.sp, V.t1),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    singleLine = true,
                    cursorBrush = SolidColor(V.voice),
                )
            }
            // Always composed so its alpha can animate, but DictationStatus is placed inside only
            // while overlayOn is true.
            Box(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer { this.alpha = overlayAlpha },
                contentAlignment = Alignment.TopStart,
            ) {
                // The !! holds because overlayOn needs a RECORDING or TRANSCRIBING phase, and
                // phase falls back to IDLE when dict is null.
                if (overlayOn) DictationStatus(dict!!, reduced)
            }
            // The controller's note replaces the field, capped at two ellipsized lines; tapping it
            // calls clearNote, which brings the field back.
            note?.let { noteText ->
                BasicText(
                    noteText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("rentafen-dictation-note")
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClickLabel = "Dismiss",
                            onClick = { dict?.clearNote() },
                        )
                        .a11yLive(),
                    style = t.sans(13.sp, V.t2, lineHeight = 1.3f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }

        // The mic precedes send; absent when the platform has no dictation.
        dict?.let { dictation ->
            MicButton(dictation, reduced)
            // The 8dp gap before send exists only when the mic does.
            Box(Modifier.width(8.dp))
        }

        // The same three conditions as sendIfReady, so the button and the IME action agree. A null
        // dict counts as not busy, and whitespace-only text such as "  " cannot be sent.
        val canSend = text.isNotBlank() && !busy && dict?.busy != true
        // When sending is blocked, the button is dimmed to 0.35 rather than hidden.
        val sendAlpha by animateFloatAsState(
            targetValue = if (canSend) 1f else 0.35f,
            animationSpec = motionTween(240),
            label = "send",
        )
        Box(
            Modifier.probe("dock-send").hitTarget(36.dp)
                .graphicsLayer { this.alpha = sendAlpha }
                .clip(CircleShape)
                .clickable(
                    enabled = canSend,
                    role = Role.Button,
                    onClick = send,
                )
                .semantics(mergeDescendants = false) {
                    contentDescription = "Send"
                },
            contentAlignment = Alignment.Center,
        ) {
            // The dark 36dp disc behind the plane icon.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(V.t1),
                contentAlignment = Alignment.Center,
            ) {
                // Paper-plane send icon.
                Canvas(Modifier.size(14.dp)) {
                    // Points are fractions of the 14dp canvas: the tip at the right middle (0.94,
                    // 0.5), tail corners at the bottom-left and top-left, and a notch at (0.22,
                    // 0.5) that gives the arrow shape.
                    val plane = Path().apply {
                        moveTo(0.06f * size.width, 0.94f * size.height)
                        lineTo(0.94f * size.width, 0.50f * size.height)
                        lineTo(0.06f * size.width, 0.06f * size.height)
                        lineTo(0.22f * size.width, 0.50f * size.height)
                        close()
                    }
                    drawPath(plane, color = V.ctaInk)
                    // Strokes the lower outer edge and the upper notch edge with round caps.
                    // strokeWidth is in pixels, not dp, so its visual weight varies with screen
                    // density.
                    drawLine(
                        V.ctaInk,
                        Offset(0.06f * size.width, 0.94f * size.height),
                        Offset(0.94f * size.width, 0.50f * size.height),
                        strokeWidth = 2f,
                        cap = StrokeCap.Round,
                    )
                    drawLine(
                        V.ctaInk,
                        Offset(0.22f * size.width, 0.50f * size.height),
                        Offset(0.06f * size.width, 0.06f * size.height),
                        strokeWidth = 2f,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}

/**
 * The dictation mic, as a Compose view of [DictationController]: a tap
 * toggles dictation. It is clickable only while idle or recording, and it is
 * dimmed while transcribing.
 */
@Composable
fun MicButton(
    dict: DictationController,
    reduced: Boolean,
) {
    // Drives the mic's enabled state and its semantics label; the animated blend below drives the
    // visuals.
    val recording = dict.phase == DictationPhase.RECORDING
    // A 0-to-1 blend shared by the ring, the glyph and the inner square, so all three move in
    // step.
    val rec by animateFloatAsState(
        if (recording) 1f else 0f,
        label = "mic-rec",
        animationSpec = motionTween(240, V.ease),
    )
    // Follows the controller's raw level with a 140ms linear tween, so the ring's size changes
    // smoothly between level updates.
    val lvl by animateFloatAsState(
        dict.level,
        // a very short linear tween, not a bare snap — cheap smoothing
        label = "mic-level",
        animationSpec = motionTween(140, LinearEasing),
    )
    // The whole button drops to 0.45 alpha while transcribing.
    val dim by animateFloatAsState(
        if (dict.phase == DictationPhase.TRANSCRIBING) 0.45f else 1f,
        label = "mic-dim",
        animationSpec = motionTween(240, V.ease),
    )
    // Clickable only while IDLE or RECORDING, so taps during transcription or any other phase are
    // ignored. toggle lets the controller choose between starting and stopping.
    Box(
        Modifier
            .size(44.dp)
            .probe("mic")
            .graphicsLayer { micButtonDimLayer(dim, this) }
            .clip(CircleShape)
            .clickable(
                enabled = dict.phase == DictationPhase.IDLE || recording,
                role = Role.Button,
            ) { dict.toggle() }
            .semantics { micButtonSemantics(recording, this) },
        contentAlignment = Alignment.Center,
    ) {
        // the ring, driven by the recording state and the live level
        Box(
            Modifier
                .size(36.dp)
                .graphicsLayer { micButtonRingLayer(rec, lvl, this) }
                .clip(CircleShape)
                .background(V.voiceSoft)
                .border(1.dp, MicRing, CircleShape),
        )
        // mic glyph
        Canvas(
            Modifier
                .size(20.dp)
                .graphicsLayer { micButtonDotLayer(rec, this) },
        ) {
            // The glyph is drawn at full opacity here; micButtonDotLayer fades it out as recording
            // starts.
            micButtonCanvas(this)
        }
        // the inner dot
        Box(
            Modifier
                .size(12.dp)
                .graphicsLayer { micButtonInnerLayer(rec, this) }
                .clip(RoundedCornerShape(3.dp))
                .background(V.t1),
        )
    }
}

/**
 * Composed only while the overlay is on. The recording branch shows bars, a label and a clock;
 * every other phase takes the transcribing branch.
 */
@Composable
private fun DictationStatus(dict: DictationController, reduced: Boolean) {
    val t = LocalVType.current
    Row(
        modifier = Modifier.fillMaxWidth().height(V.dockHeight)
            .probe("dictation-status"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bars use their own 140ms level tween, separate from the one in MicButton.
        if (dict.phase == DictationPhase.RECORDING) {
            // Recording: level bars, label and elapsed clock.
            // One bar per BAR_K factor, scaled by the animated input level.
            val lvl by animateFloatAsState(
                targetValue = dict.level,
                animationSpec = motionTween(140, LinearEasing),
                label = "bars"
            )
            // An 18dp row of 3dp bars spaced 3dp apart.
            Row(
                Modifier.height(18.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // graphicsLayer scales about the bar's centre, so bars grow up and down from the
                // middle; at level 0 every bar collapses to zero height.
                BAR_K.forEach { k ->
                    Box(
                        Modifier.width(3.dp).height(18.dp)
                            .graphicsLayer { scaleY = k * lvl }
                            .clip(RoundedCornerShape(2.dp))
                            .background(ListeningBar)
                    )
                }
            }
            // Gap between the bars and the label.
            Box(Modifier.width(12.dp))
            BasicText("Listening", style = t.sans(15.sp, V.t2), maxLines = 1)
            // This flexible spacer pushes the clock to the right edge.
            Box(Modifier.weight(1f))
            // The tnum font feature gives tabular digits, so the clock's width stays steady as the
            // seconds change.
            BasicText(
                DictationRules.clock(dict.elapsedSeconds),
                style = t.sans(14.sp, V.t3).copy(fontFeatureSettings = "tnum"),
                maxLines = 1
            )
            // Right inset so the clock does not touch the mic.
            Box(Modifier.width(8.dp))
        } else {
            // Transcribing: a bright band sweeps across the text every 1.7s;
            // plain text-2 when motion is reduced or the width is not yet measured.
            var width by remember { mutableIntStateOf(0) }
            // Runs a 1700ms sweep that restarts from the left each cycle.
            val inf = rememberInfiniteTransition(label = "writing")
            val band by inf.animateFloat(
                0f, 1f,
                infiniteRepeatable(
                    tween(1700, easing = LinearEasing), repeatMode = RepeatMode.Restart
                ),
                label = "band"
            )
            // Until onSizeChanged reports a width, the text uses the plain text-2 style, because
            // the band's position is computed from that width.
            val style = if (!reduced && width != 0) {
                val bw = width.toFloat()
                // band start moves from -0.6w to 1.0w; the band is 0.6w wide
                val bx = -0.6f * bw + band * (1.6f * bw)
                // The gradient runs text-3 to text-1 to text-3 across the band. Outside it, the
                // default clamp tiling repeats text-3, so only the band is bright.
                t.sans(15.sp, V.t3).copy(
                    brush = Brush.horizontalGradient(
                        0f to V.t3, 0.5f to V.t1,
                        1f to V.t3,
                        startX = bx, endX = bx + 0.6f * bw
                    )
                )
            } else t.sans(15.sp, V.t2)
            // The measured width is written to state, which recomposes with the sweeping style
            // after the first layout.
            BasicText(
                "Writing it down",
                modifier = Modifier.onSizeChanged { width = it.width },
                style = style,
                maxLines = 1
            )
        }
    }
}

// Hint copy for the dock's empty field, chosen by the current screen.
fun dockHint(st: AppState): String {
    // Unknown screens fall back to the trip wording. The wallet wording depends on whether a trip
    // exists.
    val verb = when (st.screen) {
        "wallet" -> if (st.noTrip) "anything…" else "about your documents…"
        "desk" -> "anything…"
        "new_trip", "no_trip_home" -> "to find a flight…"
        "account" -> "anything…"
        else -> "about this trip…"
    }
    // The leading space separates the hint from the wordmark drawn just before it in
    // askOperatorRow.
    return " $verb"
}

/**
 * Called only with non-blank text, through the arrive lambda. It reads the field's current value
 * from the holder rather than a captured copy, so an edit made during transcription is kept and
 * the transcript is appended after it.
 */
private fun onDictationSpoken(
    toAgent: () -> Unit,
    platform: RentafenPlatform,
    fieldDelegate: MutableState<TextFieldValue>,
    arrivalDelegate: MutableIntState,
    focus: FocusRequester,
    spoken: String
) {
    val updated = appendDictation(fieldText(fieldDelegate).text, spoken)
    // Places the cursor at the end of the combined text, e.g. after 12 characters when the result
    // is 12 long.
    setFieldText(fieldDelegate, TextFieldValue(updated, TextRange(updated.length)))
    toAgent()
    // Bump the arrival counter for this turn.
    setArrivalCount(arrivalDelegate, arrivalCount(arrivalDelegate) + 1)
    // Focusing here also fires the field's focus callback, which opens the agent again.
    if (platform.focusFieldAfterDictation) runCatching { focus.requestFocus() }
}

// Forward [text] to the latest `onArrive` callback.
private fun onArriveText(onArriveDelegate: State<(String) -> Unit>, text: String) {
    // Reads the State value at call time, so it invokes whichever arrive lambda the most recent
    // composition stored.
    currentOnArrive(onArriveDelegate).invoke(text)
}

// Tear down any in-flight dictation when the dock leaves composition.
private fun dictationEffect(dict: DictationController?, disposableEffect: DisposableEffectScope): DisposableEffectResult =
    disposableEffect.onDispose { dict?.cancel() }

// Send the typed text, then clear the field. Blank input, a busy agent or running dictation
// block the send and leave the typed text in place.
private fun sendIfReady(
    text: String,
    busy: Boolean,
    dict: DictationController?,
    scope: CoroutineScope,
    fieldDelegate: MutableState<TextFieldValue>,
    engine: RentafenEngine
) {
    // Checks the same conditions as canSend. A null controller counts as not busy.
    if (text.isNotBlank() && !busy && !(dict?.busy ?: false)) {
        val msg = text
        // The field is cleared synchronously, before the coroutine starts; the text to send was
        // already copied into msg.
        setFieldText(fieldDelegate, TextFieldValue(""))
        // Launched in the dock's remembered scope, which Compose cancels when the dock leaves
        // composition.
        scope.launch { sendComposerMessage(engine, msg) }
    }
}

/**
 * Draws the screen-specific hint in the muted text-3 colour on a single ellipsized line.
 */
@Composable
private fun dockText(vType: VType, hint: String) {
    BasicText(
        text = hint,
        style = vType.sans(15.sp, V.t3),
        overflow = TextOverflow.Ellipsis, maxLines = 1
    )
}

/**
 * An edit that would exceed the cap is dropped whole, not truncated, and the field keeps its
 * previous value and selection. For example, a paste taking the text from 3990 to 4010 characters
 * is ignored. The agent check below still runs on rejected edits.
 */
private fun onValueChange(st: AppState, toAgent: () -> Unit, fieldDelegate: MutableState<TextFieldValue>, it: TextFieldValue) {
    // Input longer than 4000 characters is not taken into the field.
    if (it.text.length <= 4000) setFieldText(fieldDelegate, it)
    // Typing while the sheet is closed switches to the agent.
    if (!st.sheetOpen && it.text.isNotEmpty()) toAgent()
}

/**
 * armed comes from the Crossfade, so during a fade the outgoing content can carry an old option
 * id. If askOperator has become null by then, that content falls back to the generic row.
 */
@Composable
private fun askOperatorRow(st: AppState, vType: VType, armed: String?) {
    val ask = st.askOperator
    if (armed != null && ask != null) {
        // When the question data or its askHint is null, a fixed fallback hint is used.
        BasicText(askHint(ask, st.operatorQuestions?.askHint ?: "Your question about this aircraft"), Modifier.testTag("rentafen-dock-ask-hint"), style = vType.sans(15.sp, V.t3), maxLines = 1, overflow = TextOverflow.Ellipsis)
        return
    }
    // Generic hint: "Ask ", then the wordmark, then the screen's verb phrase, which crossfades
    // when the screen changes.
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText("Ask ", style = vType.sans(15.sp, V.t3))
        Wordmark(19.dp, V.t2, Modifier.padding(top = 1.dp))
        Crossfade(targetState = dockHint(st), animationSpec = motionTween(240), label = "dock-hint") { h -> dockText(vType, h) }
    }
}

// The dock's field and arrival counter, read and written through their state holders.
private fun fieldText(s: MutableState<TextFieldValue>): TextFieldValue = s.value
/**
 * Writing through the holder recomposes ComposerDock, which rereads field.text.
 */
private fun setFieldText(s: MutableState<TextFieldValue>, v: TextFieldValue) { s.value = v }
private fun arrivalCount(s: MutableIntState): Int = s.intValue
/**
 * Writing a new count restarts the wipe effect, which is keyed on the counter.
 */
private fun setArrivalCount(s: MutableIntState, n: Int) { s.intValue = n }
private fun currentOnArrive(s: State<(String) -> Unit>): (String) -> Unit = s.value

// The mic's layers: the whole button dims while transcribing; the ring swells with the level while
// recording; the mic glyph gives way to the stop square as recording fades in.
private fun micButtonDimLayer(dim: Float, l: GraphicsLayerScope) { l.alpha = dim }
/**
 * Blends between no scaling and the level-driven halo scale by the recording blend. At rec 0 the
 * scale is 1; if haloScale returned 1.2 at rec 0.5, the ring would scale by 1.1.
 */
private fun micButtonRingLayer(rec: Float, lvl: Float, l: GraphicsLayerScope) {
    val s = 1f + (DictationRules.haloScale(lvl) - 1f) * rec
    l.scaleX = s; l.scaleY = s
}
/**
 * The mic glyph fades out and shrinks to 0.6 of its size as rec goes from 0 to 1.
 */
private fun micButtonDotLayer(rec: Float, l: GraphicsLayerScope) {
    l.alpha = 1f - rec
    l.scaleX = 1f - 0.4f * rec; l.scaleY = 1f - 0.4f * rec
}
/**
 * The stop square does the reverse: at rec 0.5 it and the glyph are both at alpha 0.5 and scale
 * 0.8.
 */
private fun micButtonInnerLayer(rec: Float, l: GraphicsLayerScope) {
    l.alpha = rec
    l.scaleX = 0.6f + 0.4f * rec; l.scaleY = 0.6f + 0.4f * rec
}
/**
 * The label follows the recording flag, so screen readers announce what the next tap will do.
 */
private fun micButtonSemantics(recording: Boolean, s: SemanticsPropertyReceiver) {
    s.contentDescription = if (recording) "Stop dictation" else "Dictate"
}

// Microphone glyph on a 20-unit grid scaled to the canvas width; the stroke stays 1.8dp.
private fun micButtonCanvas(d: DrawScope) = with(d) {
    // The stroke is converted from dp once, so it stays 1.8dp however big the canvas is. Only the
    // width sets the unit, so the glyph assumes a square canvas, which the 20dp size provides.
    val sw = 1.8.dp.toPx()
    val u = size.width / 20f
    // The capsule body: 6 by 10.5 units with fully rounded 3-unit corners.
    drawRoundRect(V.t2, Offset(7f * u, 1.5f * u), Size(6f * u, 10.5f * u), CornerRadius(3f * u), style = Stroke(sw))
    // A 0 to 180 degree arc of an 11-unit circle centred at (10, 9.5) traces the lower half, a
    // cradle whose bottom at y 15 meets the stem.
    drawArc(V.t2, 0f, 180f, false, Offset(4.5f * u, 4f * u), Size(11f * u, 11f * u), style = Stroke(sw, cap = StrokeCap.Round))
    // The stem runs from the cradle's bottom to the base at y 18.
    drawLine(V.t2, Offset(10f * u, 15f * u), Offset(10f * u, 18f * u), sw, StrokeCap.Round)
    // A 6-unit base line centred under the stem.
    drawLine(V.t2, Offset(7f * u, 18f * u), Offset(13f * u, 18f * u), sw, StrokeCap.Round)
}
