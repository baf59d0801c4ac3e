/*
 * Draws the card's outcome and notes panel: a grid of outcome pills, a call-back time strip and a
 * one-line note field, all reading from the DeskUi snapshot and sending each change back through
 * DeskEngine setters. One enabled flag, computed once, locks all three controls together, so what
 * can be edited stays consistent across the panel.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.scrollFadeEnd

// ============================================================================
// Notes + outcome + call-back (card)
// ============================================================================

@Composable
private fun NotesBlock(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    // Editing is allowed only in CARD mode and while the call is neither dialling nor in progress;
    // any other mode or phase greys out the pills and note field and empties the call-back strip.
    val enabled = st.mode == DeskMode.CARD && st.callPhase != CallPhase.DIALLING && st.callPhase != CallPhase.IN_CALL
    Column(Modifier.fillMaxSize()) {
        Eyebrow("Outcome and notes")
        Spacer(Modifier.height(6.dp))
        // The fixed 124dp height keeps the note field below from shifting, however many rows the
        // outcome pills wrap into.
        FlowRow(
            modifier = Modifier.fillMaxWidth().height(124.dp).probe("desk-outcomes"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            OUTCOMES.forEach { o ->
                key(o.id) {
                    Pill(o.label, selected = st.outcome == o.id, enabled = enabled,
                        good = o.id == "signed") { engine.setOutcome(o.id) }
                }
            }
        }
        // Call-back picker: horizontally scrolling strip with a fade at the end
        Spacer(Modifier.height(6.dp))
        val cbScroll = rememberScrollState()
        // The strip keeps its 36dp height even when it has no pills, so choosing call_back does
        // not push the note field down.
        Row(
            modifier = Modifier.fillMaxWidth().height(36.dp).scrollFadeEnd(cbScroll)
                .horizontalScroll(cbScroll).probe("desk-call-back"),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both conditions must hold: choosing call_back while the panel is locked still shows
            // no times.
            if (st.outcome == "call_back" && enabled) {
                // The choices are rebuilt from the engine's current time on each recomposition; a
                // pill is selected when its iso string exactly equals st.callBackAt.
                callBackChoices(engine.now()).forEach { (label, iso) ->
                    Pill(label, selected = st.callBackAt == iso, enabled = true) { engine.setCallBack(iso) }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(10.dp))
                .background(V.s2).padding(horizontal = 12.dp).probe("desk-note"),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The hint is drawn in the same Box before the field, so it sits underneath the empty
            // input and disappears once the first character is typed.
            if (st.note.isEmpty()) BasicText("Notes: what the client asked for (no numbers or emails)",
                style = t.sans(13.sp, V.t3), maxLines = 1, overflow = TextOverflow.Ellipsis)
            BasicTextField(
                value = st.note,
                onValueChange = { engine.setNote(it) },
                modifier = Modifier.fillMaxWidth().semantics { hideFromAccessibility() },
                enabled = enabled,
                textStyle = t.sans(13.sp),
                singleLine = true,
                cursorBrush = SolidColor(V.t1),
            )
        }
    }
}
