/*
 * Small composable pieces of the trip-change sheet, plus graphics-layer and semantics helpers that
 * the sheet's modifiers apply. Both inputs show text held in AppState and send each edit back
 * through a RentafenEngine setter rather than keeping local state. Both are disabled while busy.
 * The layer helpers take an animation progress p, where 0 is hidden and 1 is fully shown.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ChangeSlotHead(t: VType, c: ChangeCard, h: String) {
    // Upper-case eyebrow in the voice colour until the change is kept or agreed
    BasicText(
        h.uppercase(),
        style = t.eyebrow(if (c.status == "kept" || c.status == "agreed") V.t2 else V.voice),
        maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth().testTag("rentafen-change-head")
            .semantics { contentDescription = h })
}

@Composable
private fun ChangeNowText(kind: ChangeKind, t: VType) {
    // When the kind has no current value, the composable returns before emitting anything, so no
    // empty row takes up space.
    val now = kind.now ?: return
    BasicText(
        now, style = t.sans(15.sp, V.t1, FontWeight.Medium, 1.2f),
        maxLines = 1,
        modifier = Modifier.testTag("rentafen-change-now"))
}

@Composable
private fun ChangeValueField(
    kind: ChangeKind, st: AppState, engine: RentafenEngine, busy: Boolean,
) {
    ChangeInput(kind.newLabel, st.changeValue, { engine.setChangeValue(it) },
        placeholder = "",
        enabled = !busy,
        keyboard = if (kind.input == "number") KeyboardType.Number
                   else KeyboardType.Text,
        tag = "rentafen-change-value")
}

@Composable
private fun ChangeNoteField(
    sheet: ChangeSheet, st: AppState, engine: RentafenEngine, busy: Boolean,
) {
    ChangeInput(sheet.noteLabel, st.changeNote,
        { engine.setChangeNote(it.take(sheet.noteMaxChars)) },
        placeholder = sheet.notePlaceholder,
        enabled = !busy,
        keyboard = KeyboardType.Text,
        tag = "rentafen-change-note")
}

// Scrim fades in with the sheet's progress
private fun GraphicsLayerScope.changeScrimLayer(p: Float) {
    alpha = p
}

// Sheet slides up 24dp as it comes in
private fun GraphicsLayerScope.changeSlideLayer(p: Float) {
    // At p = 0 the offset is 24dp, at p = 0.5 it is 12dp, and at p = 1 it is zero. toPx converts
    // using the layer's own density.
    translationY = (1f - p) * 24.dp.toPx()
}

private fun SemanticsPropertyReceiver.changeNoticeSemantics(st: AppState) {
    contentDescription = st.changeNotice ?: ""
}
