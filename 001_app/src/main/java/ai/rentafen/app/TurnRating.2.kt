/*
 * Draws the rating strip under an answer: five tappable stars, a status note, a thumbs-up toggle,
 * and a comment field that opens with an animation when rating.askComment is true. TurnRatingRow
 * reads a TurnRating snapshot and passes each action to the engine. Star taps and comment sends
 * run in a coroutine through setStarRating and sendComment, while the thumb calls markHelpful
 * directly. Apart from the comment draft and dictation, the UI keeps no rating state of its own.
 * CommentField keeps one draft per turnId, can fill it from dictation when the platform offers an
 * available recorder, and enables Send only for non-blank text while nothing is saving or
 * transcribing. Star and ThumbsUp draw their icons on a 24-unit grid with a fill that fades in.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion

/**
 * Height of the rating row, and the square touch target of each star and of the thumb.
 */
private val RATING_ROW = 44.dp
/**
 * Full height the comment area opens to: the 44dp field plus its 8dp bottom padding.
 */
private val RATING_ASK = 52.dp

// A star's spoken name: its count with the right plural, out of 5, and its label.
internal fun starDescription(n: Int) =
    "$n ${if (n == 1) "star" else "stars"} out of 5, ${RATING_LABELS[n - 1]}"

// The rating row: five stars, a note and a helpful toggle, with a comment field
// that unfolds when the rating asks for one.
@Composable
internal fun TurnRatingRow(engine: RentafenEngine, rating: TurnRating, platform: RentafenPlatform, card: Boolean) {
    val T = LocalVType.current
    val scope = rememberCoroutineScope()
    // When reduced motion is on, the comment area opens and closes with a zero-length tween
    // instead of the 420ms ease.
    val reduced = reduceMotion()
    Column(
        modifier = Modifier.fillMaxWidth().let { if (card) it.probe("turn-rating-card") else it.probe("turn-rating") },
    ) {
        Row(modifier = Modifier.fillMaxWidth().height(RATING_ROW), verticalAlignment = Alignment.CenterVertically) {
            Row(modifier = Modifier.semantics { contentDescription = "Rate this answer" }) {
                // Star n is lit when n <= rating.stars, so stars = 3 lights stars 1 to 3, and
                // stars = 0 leaves all five off.
                for (n in 1..5) {
                    val on = n <= rating.stars
                    // Each star gets its own interaction source, and indication is null, so a tap
                    // shows no ripple.
                    val src = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .size(RATING_ROW)
                            .testTag("rentafen-rating-star-$n")
                            .clip(RoundedCornerShape(V.RPill))
                            .clickable(interactionSource = src, indication = null, enabled = !rating.saving) {
                                // The tapped star's number is the rating sent. Taps are disabled
                                // while rating.saving is true, so a second tap cannot start
                                // another save mid-flight.
                                scope.launch { setStarRating(engine, n) }
                            }
                            .semantics { role = Role.RadioButton; selected = on; contentDescription = starDescription(n) },
                        contentAlignment = Alignment.Center,
                    ) { Star(on) }
                }
            }
            Spacer(Modifier.width(8.dp))
            // The note takes all width left between the stars and the thumb, and long text ends in
            // an ellipsis.
            Box(modifier = Modifier.weight(1f).height(RATING_ROW).probe("turn-rating-note"), contentAlignment = Alignment.CenterStart) {
                // Branch order matters: a THANKS or ERROR note wins over the star label. With
                // stars = 4 and no note, the line is RATING_LABELS[3]. With stars = 0, the prompt
                // shows in the quietest ink.
                val (line, ink) = when {
                    rating.note == RatingNote.THANKS -> "Thanks" to V.T1
                    rating.note == RatingNote.ERROR -> "Couldn't save that. Try again." to V.T2
                    rating.stars > 0 -> RATING_LABELS[rating.stars - 1] to V.T2
                    else -> "Rate this answer" to V.T3
                }
                // The spoken description prefixes the visible line, so a screen reader hears which
                // note is showing.
                BasicText(
                    line,
                    Modifier.semantics { contentDescription = "Rating note: $line" },
                    style = T.sans(12.sp, ink, letterSpacingEm = 1.2f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            val helpfulSrc = remember { MutableInteractionSource() }
            // The toggle only turns one way: once rating.helpful is true the click is disabled, so
            // markHelpful cannot be repeated from here.
            Box(
                modifier = Modifier
                    .size(RATING_ROW)
                    .testTag("rentafen-rating-helpful")
                    .clip(RoundedCornerShape(V.RPill))
                    .clickable(interactionSource = helpfulSrc, indication = null, enabled = !rating.helpful) {
                        engine.markHelpful()
                    }
                    .semantics {
                        role = Role.Button
                        // Selected state and spoken text both follow rating.helpful, so the
                        // announced state matches the filled thumb.
                        selected = rating.helpful
                        contentDescription = if (rating.helpful) "Marked helpful" else "Helpful"
                    },
                contentAlignment = Alignment.Center,
            ) { ThumbsUp(rating.helpful) }
        }

        // The comment field unfolds when the rating asks for a comment.
        val askH by animateDpAsState(
            if (rating.askComment) RATING_ASK else 0.dp,
            if (reduced) motionTween(0) else motionTween(420, V.ease),
            label = "rating-ask",
        )
        // The field is composed only while askH is above zero. When it collapses back to 0dp,
        // CommentField leaves composition, which drops its draft and disposes its dictation
        // controller.
        if (askH > 0.dp) {
            // Clipping the layer keeps the 44dp field from drawing outside the box while its
            // height is still animating up from zero.
            Box(
                modifier = Modifier.fillMaxWidth().height(askH).graphicsLayer { clip = true }
                    .probe("turn-rating-comment"),
                contentAlignment = Alignment.TopStart,
            ) { CommentField(engine, rating, platform, Modifier.padding(bottom = 8.dp)) }
        }
    }
}

@Composable
private fun ThumbsUp(on: Boolean) {
    // The fill fades in as the thumb turns on.
    val fill by animateFloatAsState(if (on) 1f else 0f, motionTween(240, V.ease), label = "thumb")
    val ink = V.T1
    val quiet = V.Line2
    Canvas(Modifier.size(22.dp)) {
        // On the 22dp canvas, a point at 12 units lands on the centre.
        val k = size.width / 24f                      // the 24-unit grid
        // Outline of the hand, drawn once as a fill and once as a stroke.
        val hand = Path().apply {
            moveTo(7f * k, 10.5f * k); lineTo(11f * k, 3.5f * k)
            lineTo(12.6f * k, 3.5f * k); lineTo(12.6f * k, 8.6f * k)
            lineTo(19.2f * k, 8.6f * k); lineTo(18f * k, 18.8f * k)
            lineTo(7f * k, 18.8f * k); close()
        }
        // The fill goes down first with alpha equal to the animated value, so the outline drawn
        // next stays on top.
        drawPath(hand, color = ink.copy(alpha = fill))
        // The outline is full ink when on and the quieter line colour when off.
        val line = if (on) ink else quiet
        drawPath(hand, color = line, style = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        // The cuff sits left of the hand, spanning x 3 to 5.4 and y 10.5 to 18.8. It is stroked
        // only, so it never fills.
        drawRect(line, topLeft = Offset(3f * k, 10.5f * k), size = Size(2.4f * k, 8.3f * k), style = Stroke(width = 1.6f.dp.toPx()))
    }
}

@Composable
private fun Star(on: Boolean) {
    // The fill fades over 240ms the same way as the thumb.
    val fill by animateFloatAsState(if (on) 1f else 0f, motionTween(240, V.ease), label = "star")
    val ink = V.T1
    val quiet = V.Line2
    Canvas(Modifier.size(22.dp)) {
        val k = size.width / 24f
        // Ten points alternate between outer tips and inner corners, starting from the top tip at
        // (12, 3.2).
        val s = Path().apply {
            moveTo(12f * k, 3.2f * k); lineTo(14.6f * k, 8.8f * k); lineTo(20.7f * k, 9.5f * k)
            lineTo(16.2f * k, 13.7f * k); lineTo(17.4f * k, 19.7f * k); lineTo(12f * k, 16.7f * k)
            lineTo(6.6f * k, 19.7f * k); lineTo(7.8f * k, 13.7f * k); lineTo(3.3f * k, 9.5f * k)
            lineTo(9.4f * k, 8.8f * k); close()
        }
        // Fill first, then the stroke over it, matching the thumb's layering.
        drawPath(s, color = ink.copy(alpha = fill))
        drawPath(s, color = if (on) ink else quiet, style = Stroke(width = 1.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
private fun CommentField(engine: RentafenEngine, rating: TurnRating, platform: RentafenPlatform, modifier: Modifier) {
    val T = LocalVType.current
    val scope = rememberCoroutineScope()
    val reduced = reduceMotion()
    // The text resets when the rated turn changes.
    val turnId = rating.turnId
    // Keyed on turnId, so rating a different turn starts from an empty draft.
    val draft = remember(turnId) { mutableStateOf(TextFieldValue("")) }
    // Transcribed speech is appended to the comment.
    val onSpoken = remember(draft) {
        { spoken: String ->
            val merged = appendDictation(draft.value.text, spoken).take(1000)
            draft.value = TextFieldValue(merged, TextRange(merged.length))
        }
    }
    // The controller is built once per platform, so it reaches the current handler through this
    // updated state, even after a new turnId gives a new draft.
    val onArrive by rememberUpdatedState(onSpoken)
    // This is null when the platform has no dictation or it is not available. In that case no mic
    // button is shown and working stays false.
    val dictation = remember(platform) {
        platform.dictation
            ?.takeIf { it.available }
            ?.let { recorder ->
                DictationController(
                    recorder = recorder,
                    scope = scope,
                    transcribe = { bytes -> engine.transcribe(bytes) },
                    onTranscript = { text -> onArrive(text) },
                )
            }
    }
    // Disposing the field releases its dictation session.
    DisposableEffect(dictation) { onDispose { dictation?.disposeController() } }
    // While the controller is busy, the text field and Send are both disabled.
    val working = dictation?.busy == true
    val canSend = draft.value.text.isNotBlank() && !rating.saving && !working
    // Rebuilt whenever canSend changes, so the flag it checks is current. It reads the draft text
    // at the moment of the call, and both the keyboard's Send action and the button use it, so
    // both follow the same rule.
    val send = remember(canSend, draft, scope, engine) {
        {
            if (canSend) {
                val comment = draft.value.text
                scope.launch { sendComment(engine, comment) }
            }
        }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(V.RPill))
            .background(V.S3)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The dictation phase picks the status line: while recording, a clock of elapsed
            // seconds; while transcribing, a fixed message; otherwise the controller's note, which
            // may be null.
            val state = dictation?.phase
            val spoken = when (state) {
                // This branch is reached only when dictation is non-null, because phase comes from
                // dictation.
                DictationPhase.RECORDING -> "Listening  " + DictationRules.clock(dictation!!.elapsedSeconds)
                DictationPhase.TRANSCRIBING -> "Writing it down"
                else -> dictation?.note
            }
            // A status line replaces the placeholder whenever one exists. "Anything to add?" shows
            // only when the draft is empty and dictation has nothing to say.
            if (draft.value.text.isEmpty() || spoken != null) {
                BasicText(
                    spoken ?: "Anything to add?",
                    style = T.sans(14.sp, V.T3),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            BasicTextField(
                value = draft.value,
                onValueChange = { next -> if (next.text.length <= 1000) draft.value = next },
                enabled = !working,
                singleLine = true,
                textStyle = T.sans(14.sp, if (spoken != null) V.T3.copy(alpha = 0f) else V.T1),
                cursorBrush = SolidColor(V.Voice),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                modifier = Modifier.fillMaxWidth()
                    .testTag("rentafen-rating-comment")
                    .semantics { contentDescription = "Anything we could do better?" },
            )
        }
        // The mic button appears only when a dictation controller exists.
        if (dictation != null) dictation.MicButton(reduced = reduced)
        // When sending is not allowed, the button dims to 35%, and it also stops taking clicks
        // through canSend below.
        val sendAlpha by animateFloatAsState(if (canSend) 1f else 0.35f, motionTween(240), label = "rating-send")
        Box(
            modifier = Modifier
                .height(36.dp)
                .graphicsLayer { alpha = sendAlpha }
                .testTag("rentafen-rating-send")
                .clip(RoundedCornerShape(V.RPill))
                .background(V.T1)
                .clickable(enabled = canSend, onClick = send)
                .padding(horizontal = 14.dp)
                .semantics { contentDescription = "Send comment" },
            contentAlignment = Alignment.Center,
        ) { BasicText("Send", style = T.sans(13.sp, V.Ink, FontWeight.Medium, 1.2f), maxLines = 1) }
    }
}
