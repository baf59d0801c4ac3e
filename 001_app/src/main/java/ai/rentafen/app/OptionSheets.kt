package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

/** The option detail sheet: photo, facts, what is included, and choose / share / not-for-me. */
@Composable
fun OptionDetailSheet(engine: RentafenEngine, st: AppState) {
    val id = st.optionDetail
    val opt = id?.let { i -> st.homeOptions?.options?.firstOrNull { it.id == i } }
    val last = remember { arrayOfNulls<TripOption>(1) }
    if (opt != null) last[0] = opt
    BottomSheet("option-detail", opt != null, 560.dp, { engine.closeOptionDetail() }) {
        val o = last[0] ?: return@BottomSheet
        val t = LocalVType.current
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            OptionPhoto(st.optionImages[o.id], o.label, Modifier.fillMaxWidth().height(PICK_PHOTO_HEIGHT.dp), RoundedCornerShape(V.rCard))
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                BasicText(o.label, Modifier.weight(1f), style = t.sans(17.sp, V.t1, FontWeight.Medium, 1.2f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                BasicText(o.priceText ?: "—", style = t.serif(22.sp), maxLines = 1)
            }
            BasicText(
                listOfNotNull(o.categoryText, o.seats?.let { "$it seats" }, o.flightTimeText, o.builtText).joinToString(" · "),
                style = t.sans(12.5.sp, V.t3, lineHeight = 1.3f), maxLines = 2,
            )
            o.photoNote?.let { BasicText(it, style = t.sans(12.sp, V.t3, lineHeight = 1.3f)) }
            Spacer(Modifier.height(8.dp))
            o.detailFacts.forEach { (label, value) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                    BasicText(label, Modifier.width(128.dp), style = t.sans(13.sp, V.t3, lineHeight = 1.3f), maxLines = 1)
                    BasicText(value, style = t.sans(13.sp, V.t1, lineHeight = 1.3f))
                }
            }
            DetailList(t, "INCLUDED", o.included)
            DetailList(t, "NOT INCLUDED", o.notIncluded)
            DetailList(t, "NOTES", o.notes)
        }
        Spacer(Modifier.height(10.dp))
        val paused = optionPaused(o.id, st.requestedId)
        WidePill(optionActionLabel(st.homeJourney), true, enabled = !paused) { engine.closeOptionDetail(); engine.chooseOptionAsync(o.id) }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill("Share", false) { engine.openShareAsync(o.id) }
            Pill("Not for me", false) { engine.openDeclineAsync(o.id) }
        }
        // Asking the operator moves to the agent, armed for this option.
        if (st.operatorQuestions?.canAsk != false) {
            Spacer(Modifier.height(8.dp))
            Pill(st.operatorQuestions?.askLabel ?: "Ask about this aircraft", false) { engine.startAskOperator(o.id) }
        }
    }
}

@Composable
private fun DetailList(t: VType, title: String, items: List<String>) {
    if (items.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    BasicText(title, style = t.eyebrow(V.t3))
    items.forEach { BasicText("· $it", style = t.sans(13.sp, V.t2, lineHeight = 1.35f)) }
}

/** The read-back sheet before a choice is sent: what is asked of the operator, confirm or keep looking. */
@Composable
fun ChooseSheetOverlay(engine: RentafenEngine, st: AppState) {
    val c = st.choose
    val last = remember { arrayOfNulls<ChooseState>(1) }
    if (c != null) last[0] = c
    val busy = c?.phase == ChoosePhase.CONFIRMING || c?.phase == ChoosePhase.LOADING
    BottomSheet("choose-sheet", c != null, 420.dp, { if (!busy) engine.closeChoose() }) {
        val cs = last[0] ?: return@BottomSheet
        val t = LocalVType.current
        val sheet = cs.sheet
        BasicText((sheet?.title ?: "").uppercase(), style = t.eyebrow(V.voice), maxLines = 1)
        Spacer(Modifier.height(8.dp))
        BasicText(sheet?.label.orEmpty(), style = t.serif(22.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
        sheet?.priceLine?.let { BasicText(it, style = t.sans(13.5.sp, V.t1, FontWeight.Medium, 1.3f), maxLines = 1) }
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().weight(1f).testTag("rentafen-choose-copy")) {
            BasicText(
                listOfNotNull(sheet?.readBack, sheet?.copy).joinToString("\n\n"),
                style = t.sans(13.5.sp, V.t2, lineHeight = 1.4f), overflow = TextOverflow.Ellipsis,
            )
        }
        Box(Modifier.fillMaxWidth().height(32.dp), contentAlignment = Alignment.CenterStart) {
            val line = cs.message ?: sheet?.refusal ?: if (busy) "One moment" else null
            if (line != null) BasicText(line, Modifier.a11yLive(), style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        WidePill(sheet?.confirmLabel ?: "Confirm", true, enabled = cs.phase == ChoosePhase.READY) { engine.confirmChoiceAsync() }
        Spacer(Modifier.height(10.dp))
        WidePill("Not now", false, enabled = !busy) { engine.closeChoose() }
    }
}

/**
 * A scrim and a bottom card of fixed [height] that rise in while [open]; it stays drawn through
 * its exit fade. The scrim and back close it through [onClose]. The card is probed as "[tag]-card".
 */
@Composable
private fun BottomSheet(tag: String, open: Boolean, height: Dp, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val p by animateFloatAsState(if (open) 1f else 0f, motionTween(600, V.ease), label = tag)
    BackHandler(enabled = open) { onClose() }
    if (p == 0f && !open) return
    Box(Modifier.fillMaxSize().probe(tag).graphicsLayer { alpha = p }) {
        SheetScrim(onClose)
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 8.dp, vertical = V.barHeight)
                .height(height).probe("$tag-card")
                .graphicsLayer { translationY = (1f - p) * size.height }
                .clip(RoundedCornerShape(V.rSheet)).background(V.s1)
                .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
                .pointerInput(Unit) {}
                .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 18.dp)
                .testTag("rentafen-$tag"),
            content = content,
        )
    }
}

@Composable
private fun BoxScope.SheetScrim(onClose: () -> Unit) {
    Box(Modifier.matchParentSize().background(V.scrim).clickable(onClickLabel = "Close", onClick = onClose))
}
