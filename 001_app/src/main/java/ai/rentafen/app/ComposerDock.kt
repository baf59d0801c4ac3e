package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion

private val MicRing = Color(0x574879EF)

private val ListeningBar: Color
    get() = V.link

val BAR_K = floatArrayOf(0.38f, 0.66f, 0.84f, 0.6f, 0.32f)

/**
 * The persistent dock: a pill holding the text field, the optional mic and the send button.
 * Tapping the dock or focusing the field opens the agent.
 */
@Composable
fun ComposerDock(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    var field by remember { mutableStateOf(TextFieldValue("")) }
    val text = field.text
    val reduced = reduceMotion()

    // Ink-under-a-wipe on arrival: arriving text is revealed by a one-shot left→right wipe,
    // 560ms ease. Reduced motion collapses it to the plain text.
    var arrival by remember { mutableIntStateOf(0) }
    val wipe = remember { Animatable(1f) }

    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // A one-slot array holds the previous sheetOpen value across effect runs without causing
    // recomposition. It starts at the current value, so the first run never counts as a close.
    val wasOpen = remember { BooleanArray(1) { st.sheetOpen } }

    // When the sheet closes, the dock drops its focus.
    LaunchedEffect(st.sheetOpen) {
        // Focus is cleared only on an open-to-closed transition. A dock that starts closed keeps
        // whatever focus it has.
        if (wasOpen[0] && !st.sheetOpen) focusManager.clearFocus()
        wasOpen[0] = st.sheetOpen
    }
    // Keyed on engine so the same lambda instance is passed to clickable, onValueChange and
    // onArrive across recompositions.
    val toAgent: () -> Unit = remember(engine) { { engine.openAgent() } }

    // A dictation transcript fills the dock with the cursor at the end, opens the agent,
    // triggers the wipe and focuses the field.
    val onArrive by rememberUpdatedState(
        remember(toAgent, platform) {
            { arrived: String ->
                if (arrived.isNotBlank()) {
                    // The cursor goes after the last character. For example, "hello there" puts
                    // the cursor at index 11.
                    field = TextFieldValue(arrived, TextRange(arrived.length))
                    toAgent()
                    // Bumping the counter, not the text, is what starts the wipe effect below.
                    arrival++
                    runCatching { focus.requestFocus() }
                }
            }
        },
    )

    // Dictation is optional: without an available recorder there is no controller.
    val dict = remember(platform) {
        // Remembered per platform, so the controller outlives recompositions. Its arrival callback
        // goes through onArrive, so it always reaches the latest lambda rather than the one from
        // its first composition.
        platform.dictation
            ?.takeIf { it.available }
            ?.let { rec ->
                DictationController(rec, scope, { engine.transcribe(it) }, { arrived -> onArrive(arrived) })
            }
    }
    // Runs when dict changes or the dock leaves composition, so the old controller is disposed.
    DisposableEffect(dict) { onDispose { dict?.dispose() } }

    // Take a pending prefill: fill the field with the cursor at the end and focus it.
    LaunchedEffect(st.dockPrefill) {
        st.dockPrefill?.let { prefill ->
            field = TextFieldValue(prefill, TextRange(prefill.length))
            // Reported only after the field is filled, so the same prefill is not applied again. A
            // null prefill does nothing.
            engine.dockPrefillTaken()
            runCatching { focus.requestFocus() }
        }
    }

    // Keyed on the arrival counter, so every transcript restarts the wipe, even one with the same
    // text. A new arrival mid-wipe cancels the running animation and snaps back to 0.
    LaunchedEffect(arrival) {
        // The counter starts at 0, so the first composition skips the wipe. The Animatable starts
        // at 1f, so the text is fully drawn until a transcript arrives.
        if (arrival > 0) {
            wipe.snapTo(0f)
            if (reduced) {
                wipe.snapTo(1f)
            } else {
                wipe.animateTo(1f, tween(560, easing = V.ease))
            }
        }
    }

    // Back cancels an in-flight recording; Escape is handled by onPreviewKeyEvent below.
    BackHandler(enabled = dict?.phase == DictationPhase.RECORDING) { dict?.cancel() }

    // With no controller the dock behaves as permanently idle.
    val phase = dict?.phase ?: DictationPhase.IDLE
    val note = dict?.note
    // Sending is blocked while the agent is thinking or a message is in flight.
    val busy = st.thinking || st.messageSending

    // Re-created when text changes, so the lambda sends the text as it was at this composition.
    val send: () -> Unit = remember(text, busy, dict, scope, engine) {
        {
            // Must match canSend below, or the button and the IME Send action would disagree.
            if (text.isNotBlank() && !busy && dict?.busy != true) {
                // The field is cleared before launching. The captured text still holds the message
                // being sent.
                field = TextFieldValue("")
                scope.launch { engine.sendMessage(text) }
            }
        }
    }

    // The field and the dictation overlay crossfade.
    val overlayOn = phase == DictationPhase.RECORDING || phase == DictationPhase.TRANSCRIBING
    // A visible note hides both the field and the overlay. The field shows only when neither
    // overlay nor note is present.
    val fieldAlpha by animateFloatAsState(
        targetValue = if (!overlayOn && note == null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "field",
    )
    val overlayAlpha by animateFloatAsState(
        targetValue = if (overlayOn && note == null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "overlay",
    )

    Row(
        modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .height(V.dockHeight)
            .probe("dock")
            .onPreviewKeyEvent { event ->
                // Escape cancels an active dictation.
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape && dict?.busy == true) {
                    // dict?.busy == true implies dict is non-null here. Returning true consumes
                    // Escape only while dictation is busy, and any other key passes through.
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
            Box(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer { this.alpha = fieldAlpha }
                    .drawWithContent {
                        // Reveal-wipe: only the already wiped part of the content is drawn.
                        if (wipe.value >= 1f) {
                            // At 1f the content is drawn unclipped.
                            drawContent()
                        } else {
                            // Only the left part of the content is drawn. For example, at width
                            // 300px and wipe 0.5, just the first 150px are drawn. The hint is
                            // clipped too.
                            clipRect(right = size.width * wipe.value) { this@drawWithContent.drawContent() }
                        }
                    },
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint shows only for an empty field. Its text and colour crossfade when an
                // option is armed.
                if (text.isEmpty()) {
                    Crossfade(
                        targetState = st.askOperator?.optionId,
                        animationSpec = motionTween(240),
                        label = "dock-armed",
                    ) { armedOption ->
                        val (hint, color) = if (armedOption == null) {
                            "Ask anything" to V.t3
                        } else {
                            "Reply to the question" to V.voice
                        }
                        BasicText(
                            hint,
                            style = t.sans(12.sp, color),
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                BasicTextField(
                    value = field,
                    onValueChange = { newValue ->
                        field = newValue
                        // Typing into a closed dock opens the agent.
                        if (!st.sheetOpen) toAgent()
                    },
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
            Box(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer { this.alpha = overlayAlpha },
                contentAlignment = Alignment.TopStart,
            ) {
                // overlayOn can only be true when phase came from a non-null dict, since a missing
                // controller yields IDLE.
                if (overlayOn) DictationStatus(dict!!, reduced)
            }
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
            // Fixed 8dp gap between mic and send; it is absent together with the mic.
            Box(Modifier.width(8.dp))
        }

        // Keep in step with the guard inside send. Disabled send is dimmed to 0.35 alpha.
        val canSend = text.isNotBlank() && !busy && dict?.busy != true
        val sendAlpha by animateFloatAsState(
            targetValue = if (canSend) 1f else 0.35f,
            animationSpec = motionTween(240),
            label = "send",
        )
        Box(
            hitTarget(Modifier.probe("dock-send"), 36.dp)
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
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(V.t1),
                contentAlignment = Alignment.Center,
            ) {
                // Paper-plane send icon.
                Canvas(Modifier.size(14.dp)) {
                    // Coordinates are fractions of the 14dp canvas. The tip is at (0.94, 0.5), the
                    // tail corners at (0.06, 0.94) and (0.06, 0.06), and the notch at (0.22, 0.5).
                    val plane = Path().apply {
                        moveTo(0.06f * size.width, 0.94f * size.height)
                        lineTo(0.94f * size.width, 0.50f * size.height)
                        lineTo(0.06f * size.width, 0.06f * size.height)
                        lineTo(0.22f * size.width, 0.50f * size.height)
                        close()
                    }
                    drawPath(plane, color = V.ctaInk)
                    // Strokes the lower edge from tail to tip with rounded caps, at 2px regardless
                    // of density.
                    drawLine(
                        V.ctaInk,
                        Offset(0.06f * size.width, 0.94f * size.height),
                        Offset(0.94f * size.width, 0.50f * size.height),
                        strokeWidth = 2f,
                        cap = StrokeCap.Round,
                    )
                    // Strokes the upper back edge from notch to top tail corner.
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
