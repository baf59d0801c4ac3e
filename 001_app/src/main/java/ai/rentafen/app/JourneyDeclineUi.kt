/*
 * Draws an animated bottom sheet in which the user declines a trip option by picking a reason and
 * confirming it. DeclineSheetOverlay reads the decline state from AppState and keeps the last
 * non-null copy, so the panel can fade out after that state clears. Closing, picking a reason and
 * confirming are all handed back to RentafenEngine rather than changing state here. Each text
 * falls back to a built-in string when the state carries no sheet content. The decline phase
 * decides which controls accept input.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

// Bottom sheet for declining a trip option: pick a reason, then confirm.

internal val DECLINE_SHEET_HEIGHT = 528.dp
internal const val DECLINE_REASON_ROW = 44     // height of one reason row, in dp
private val DECLINE_BODY_HEIGHT = 40.dp          // room for two lines of body text
private val DECLINE_MESSAGE_HEIGHT = 40.dp

@Composable
public fun DeclineSheetOverlay(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    // Holds the most recent non-null decline state, so the sheet still has content to draw while p
    // animates back to 0 after st.decline becomes null.
    var last by remember { mutableStateOf<DeclineState?>(null) }
    st.decline?.let { last = it }
    BackHandler(enabled = st.decline != null) { engine.closeDecline() }
    // p eases from 0 to 1 over 600 ms when a decline opens and back when it closes; it drives both
    // alpha and the slide, so at p = 0.5 the panel is half transparent and sits 12dp below its
    // resting place.
    val p by animateFloatAsState(if (st.decline != null) 1f else 0f, motionTween(600, V.ease), label = "decline-sheet")
    // Draws nothing until a decline has been opened at least once; the back handler and animation
    // above still run on every pass.
    val d = last ?: return
    val sheet = d.sheet
    // Only SENDING counts as busy, which blocks both scrim taps and the cancel button so a send in
    // progress cannot be dismissed.
    val busy = d.phase == DeclinePhase.SENDING
    // Reasons from the sheet win; without a sheet, as while loading, the default DECLINE_REASONS
    // list is shown.
    val reasons = sheet?.reasons ?: DECLINE_REASONS
    Box(probe(Modifier.fillMaxSize(), "decline-sheet").graphicsLayer { alpha = p }) {
        // Once fully faded out, the scrim and panel leave composition, so the invisible overlay no
        // longer catches taps.
        if (p > 0f) {
            // Scrim; a tap outside the panel dismisses unless a send is in progress.
            Box(Modifier.fillMaxSize().background(V.scrim).pointerInput(busy) { detectTapGestures { if (!busy) engine.closeDecline() } })
            Column(
                probe(Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = V.barHeight).height(DECLINE_SHEET_HEIGHT),
                    "decline-sheet-card")
                    .graphicsLayer { translationY = (1f - p) * 24.dp.toPx() }
                    .clip(RoundedCornerShape(V.rSheet)).background(V.s1)
                    .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
                    .pointerInput(Unit) {}   // keeps taps on the panel from reaching the scrim
                    .padding(start = 20.dp, end = 20.dp, bottom = 18.dp),
            ) {
                Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Cancel follows the same busy rule as the scrim, and its click label matches
                    // the visible text.
                    Box(Modifier.height(48.dp).testTag("rentafen-decline-cancel")
                        .clickable(enabled = !busy, onClickLabel = sheet?.cancelLabel ?: "Keep it") { engine.closeDecline() }
                        .padding(end = 16.dp), contentAlignment = Alignment.CenterStart) {
                        BasicText(sheet?.cancelLabel ?: "Keep it", style = t.sans(15.sp, V.t2, FontWeight.Medium, 1.2f), maxLines = 1)
                    }
                }
                Box(Modifier.fillMaxWidth().height(30.dp).testTag("rentafen-decline-title"), contentAlignment = Alignment.CenterStart) {
                    FitLine(sheet?.title ?: "Not for me", t.serif(22.sp), 16f)
                }
                Box(Modifier.fillMaxWidth().height(20.dp), contentAlignment = Alignment.CenterStart) {
                    // Without a sheet label, the option's own name from the trip options is used.
                    BasicText(sheet?.label ?: declineFallbackLabel(st, d.optionId), style = t.sans(13.sp, V.t3, lineHeight = 1.3f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                Spacer(Modifier.height(6.dp))
                Box(Modifier.fillMaxWidth().height(DECLINE_BODY_HEIGHT).testTag("rentafen-decline-body")) {
                    BasicText(sheet?.body ?: "Tell us why and we will take it off your list. Nothing is sent to the operator, and you can undo it.",
                        style = t.sans(13.sp, V.t2, lineHeight = 1.4f), overflow = TextOverflow.Ellipsis, maxLines = 2)
                }
                Spacer(Modifier.height(4.dp))
                // The index only feeds the test tag, giving each row a stable position-based tag.
                for ((i, r) in reasons.withIndex()) {
                    // Selection is by string equality, so two identical reason strings would both
                    // show as selected.
                    val on = d.reason == r
                    Row(
                        Modifier.fillMaxWidth().height(DECLINE_REASON_ROW.dp).testTag("rentafen-decline-reason-$i")
                            .clickable(role = Role.RadioButton, enabled = d.phase == DeclinePhase.READY) { engine.pickDeclineReason(r) }
                            .semantics { selected = on; contentDescription = r },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Radio ring and dot; the selected reason uses the voice accent, the others the neutral line2.
                        Box(Modifier.size(16.dp).clip(CircleShape).border(1.5.dp, if (on) V.voice else V.line2, CircleShape), contentAlignment = Alignment.Center) {
                            if (on) Box(Modifier.size(8.dp).clip(CircleShape).background(V.voice))
                        }
                        Spacer(Modifier.width(12.dp))
                        BasicText(r, style = t.sans(14.5.sp, if (on) V.t1 else V.t2, if (on) FontWeight.Medium else FontWeight.Normal, 1.25f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
                // The weighted spacer takes the leftover height of the fixed-size panel, pinning
                // the confirm pill and message to its bottom.
                Box(Modifier.weight(1f))
                // Whether confirming is allowed comes entirely from the state's canSend, not from
                // a selected reason or phase checked here.
                WidePill(sheet?.confirmLabel ?: "Take it off my list", solid = true, enabled = d.canSend) { engine.confirmDeclineAsync() }
                // Always mounted; shows the state's message or a fallback for the current phase.
                Box(Modifier.fillMaxWidth().height(DECLINE_MESSAGE_HEIGHT).testTag("rentafen-decline-message").semantics {
                    // Accessibility hears only an explicit message; the phase fallback text below
                    // is not announced through this description.
                    contentDescription = d.message ?: ""
                }, contentAlignment = Alignment.CenterStart) {
                    // With no message, LOADING shows "One moment" and SENDING "Taking it off your
                    // list"; any other phase leaves the box empty but keeps its height.
                    val line = d.message ?: when (d.phase) { DeclinePhase.LOADING -> "One moment"; DeclinePhase.SENDING -> "Taking it off your list"; else -> null }
                    line?.let { BasicText(it, style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f), overflow = TextOverflow.Ellipsis, maxLines = 2) }
                }
            }
        }
    }
}

/**
 * Finds the option whose id matches; a null trip list, a null id or no match gives "This option".
 */
private fun declineFallbackLabel(st: AppState, id: String?) = st.tripOptions?.options?.find { it.id == id }?.label ?: "This option"
