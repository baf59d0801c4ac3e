package ai.rentafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Hint copy for the dock's empty field, chosen by the current screen.
fun dockHint(st: AppState): String {
    // Every screen not listed, including unknown ones, falls through to the trip hint.
    val verb = when (st.screen) {
        "wallet" -> if (st.noTrip) "anything…" else "about your documents…"
        "desk" -> "anything…"
        "new_trip", "no_trip_home" -> "to find a flight…"
        "account" -> "anything…"
        else -> "about this trip…"
    }
    return " $verb"
}

private fun onDictationSpoken(
    toAgent: () -> Unit,
    platform: RentafenPlatform,
    fieldDelegate: MutableState<TextFieldValue>,
    arrivalDelegate: MutableIntState,
    focus: FocusRequester,
    spoken: String
) {
    // The dictated text is added to what is already typed, not put in its place.
    val updated = appendDictation(fieldText(fieldDelegate).text, spoken)
    // Collapsing the selection at the end puts the cursor after the dictated text. For example, a
    // 12-character result puts the cursor at 12.
    setFieldText(fieldDelegate, TextFieldValue(updated, TextRange(updated.length)))
    toAgent()
    // Bump the arrival counter for this turn.
    setArrivalCount(arrivalDelegate, arrivalCount(arrivalDelegate) + 1)
    // requestFocus can throw when the requester is not attached to a node, so a failure here is
    // dropped.
    if (platform.focusFieldAfterDictation) runCatching { focus.requestFocus() }
}

// Forward [text] to the latest `onArrive` callback.
private fun onArriveText(onArriveDelegate: State<(String) -> Unit>, text: String) {
    // The callback is read when this runs, so the most recent onArrive is used, not one captured
    // earlier.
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
    if (text.isNotBlank() && !busy && !(dict?.busy ?: false)) {
        val msg = text
        // The field is cleared before the coroutine starts, so it empties at once rather than
        // after the message is sent.
        setFieldText(fieldDelegate, TextFieldValue(""))
        scope.launch { sendDockMessage(engine, msg) }
    }
}

// Fade the dock by the field alpha times the wipe progress.
private fun wipeGraphicsLayer(wipe: Animatable<Float, *>, fieldAlphaDelegate: State<Float>, graphicsLayer: GraphicsLayerScope) {
    // For example, a field alpha of 0.5 and wipe progress of 0.4 give an alpha of 0.2.
    graphicsLayer.alpha = fieldAlpha(fieldAlphaDelegate) * wipe.value
}

// Clip the dock to the left edge [0, width * progress] so it is revealed horizontally.
private fun wipeDrawContent(wipe: Animatable<Float, *>, drawWithContent: ContentDrawScope) {
    // For example, a 300px-wide dock at progress 0.25 shows only its left 75px.
    val wipeWidth = drawWithContent.size.width * wipe.value
    drawWithContent.clipRect(0f, 0f, wipeWidth, drawWithContent.size.height) {
        drawWithContent.drawContent()
    }
}

@Composable
private fun dockText(vType: VType, hint: String) {
    BasicText(
        text = hint,
        style = vType.sans(15.sp, V.t3),
        overflow = TextOverflow.Ellipsis, maxLines = 1
    )
}

private fun onSendKeyboardAction(sendIfReady: () -> Unit, keyboardActions: KeyboardActionScope) {
    sendIfReady()
}

private fun onFocusChanged(toAgent: () -> Unit, focusState: FocusState) {
    // Only gaining focus switches to the agent; losing focus does nothing.
    if (focusState.isFocused) toAgent()
}

private fun setDockSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Message corvane"
}

/**
 * An edit of exactly 4000 characters is accepted, while 4001 is rejected whole rather than cut
 * short, so the field keeps its earlier value.
 */
private fun onValueChange(st: AppState, toAgent: () -> Unit, fieldDelegate: MutableState<TextFieldValue>, it: TextFieldValue) {
    // Input longer than 4000 characters is not taken into the field.
    if (it.text.length <= 4000) setFieldText(fieldDelegate, it)
    // Typing while the sheet is closed switches to the agent.
    if (!st.sheetOpen && it.text.isNotEmpty()) toAgent()
}
