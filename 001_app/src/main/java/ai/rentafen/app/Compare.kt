/*
 * Renders AppState.compare as a header with a back button, a horizontal track of option columns,
 * and the facts all options share. Column width comes from compareVisibleColumns and
 * compareColumnWidth. Each table row takes its height from compareRowHeight, so rows line up
 * across columns. Tapping a photo opens the option detail, and tapping a column head selects it.
 * CompareChooseLayer is drawn separately on top, choosing the selected, else suggested, else first
 * column. The screen's bottom spacer leaves room for that layer.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion

/**
 * The compare screen over [AppState.compare]: one column per option on a horizontal track that
 * snaps to whole columns, each with its head (photo, name, price, whose pick), the table rows,
 * then the facts all options share.
 */
@Composable
fun CompareScreen(engine: RentafenEngine, st: AppState, scroll: ScrollState) {
    val t = LocalVType.current
    val c = st.compare
    ScrollingScreen(tag = "compare", header = { CompareHeader(engine, t) }, headerHeight = 56.dp) {
        // With no compare data the screen shows the notice, else "One moment" while busy, else
        // nothing.
        if (c == null) {
            Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                BasicText(st.compareNotice ?: if (st.compareBusy) "One moment" else "", style = t.sans(13.5.sp, V.t2, lineHeight = 1.4f))
            }
            return@ScrollingScreen
        }
        c.suggestionReason?.let {
            BasicText(it, Modifier.padding(vertical = 8.dp), style = t.sans(13.5.sp, V.t2, lineHeight = 1.4f), maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        BoxWithConstraints(Modifier.fillMaxWidth().probe("compare-grid")) {
            // The sizing helpers get 32 dp more than the box's measured width. For example, a 328
            // dp box gives 360.
            val widthDp = maxWidth.value.toInt() + 32
            val visible = compareVisibleColumns(widthDp, c.columns.size)
            val colW = compareColumnWidth(widthDp, visible)
            // One column plus one gap, in pixels, is a single snap step.
            val stepPx = with(LocalDensity.current) { (colW + COMPARE_COLUMN_GAP).dp.toPx() }
            val reduced = reduceMotion()
            // Once a drag ends, the track settles on a whole column.
            LaunchedEffect(scroll.isScrollInProgress, stepPx) { scroll.animateCompareScroll(stepPx, reduced) }
            Row(
                Modifier.horizontalScroll(scroll).testTag("rentafen-compare-track"),
                horizontalArrangement = Arrangement.spacedBy(COMPARE_COLUMN_GAP.dp),
            ) {
                c.columns.forEach { col -> CompareColumnView(engine, st, c, col, colW) }
            }
        }
        if (c.shared.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            BasicText("ALL OPTIONS", style = t.eyebrow(V.t3))
            c.shared.forEach { s ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    BasicText(s.label, Modifier.width(120.dp), style = t.sans(12.5.sp, V.t3, lineHeight = 1.3f), maxLines = 1)
                    BasicText(s.text, style = t.sans(12.5.sp, V.t1, lineHeight = 1.3f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // Leaves room for the choose bar, its padding and the dock, so the last rows scroll clear
        // of the layer drawn over them.
        Spacer(Modifier.height((COMPARE_CHOOSE_BAR + COMPARE_FOOT_PAD).dp + V.dockHeight))
    }
}

@Composable
private fun CompareHeader(engine: RentafenEngine, t: VType) {
    Row(Modifier.fillMaxSize().padding(horizontal = 16.dp).probe("compare-header"), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.hitTarget(40.dp).clip(CircleShape).clickable { engine.closeCompare() }
                .semantics { contentDescription = "Back to the trip" },
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.size(18.dp)) {
                val w = size.width; val s = 1.8.dp.toPx()
                // The two strokes meet at (0.3w, 0.5w), drawing a left-pointing chevron.
                drawLine(V.t2, Offset(w * 0.7f, w * 0.1f), Offset(w * 0.3f, w * 0.5f), s, StrokeCap.Round)
                drawLine(V.t2, Offset(w * 0.3f, w * 0.5f), Offset(w * 0.7f, w * 0.9f), s, StrokeCap.Round)
            }
        }
        Spacer(Modifier.width(6.dp))
        BasicText("Compare", Modifier.weight(1f), style = t.sans(15.sp, V.t2, FontWeight.Medium, 1.2f), maxLines = 1)
    }
}

@Composable
private fun CompareColumnView(engine: RentafenEngine, st: AppState, c: CompareView, col: CompareColumn, colW: Int) {
    val t = LocalVType.current
    // A null mark shows no badge. YOURS reads "YOUR PICK", and any other mark reads "OUR PICK".
    val mark = pickMark(col.optionId, st.requestedId, c.suggestedId)
    val selected = st.compareSelected == col.optionId
    val price = col.cells["price"]
    Column(
        Modifier.width(colW.dp).clip(RoundedCornerShape(V.rCard))
            .background(if (selected) V.s2 else V.s1)
            .border(1.dp, if (selected) V.t2 else V.line, RoundedCornerShape(V.rCard))
            .testTag("rentafen-compare-column-" + col.optionId)
            .padding(10.dp),
    ) {
        // The head: photo, name and price; a tap selects the column, the photo opens the detail.
        OptionPhoto(
            st.optionImages[col.optionId], col.label,
            Modifier.fillMaxWidth().height((GRID_ROW_HEIGHT["photo"] ?: 100).dp)
                .clickable(onClickLabel = compareHeadLabel(col.label, price, mark)) { engine.openOptionDetail(col.optionId) },
            RoundedCornerShape(10.dp),
        )
        // A fixed head height keeps names and prices level across columns, whether or not a column
        // has a badge.
        Column(
            Modifier.fillMaxWidth().height(COMPARE_HEAD_HEIGHT.dp).clickable { engine.selectCompareColumn(col.optionId) }
                .padding(top = 8.dp),
        ) {
            if (mark != null) StatusBadge(if (mark == PickMark.YOURS) "YOUR PICK" else "OUR PICK", mark, true)
            BasicText(col.label, style = t.sans(14.sp, V.t1, FontWeight.Medium, 1.25f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            BasicText(price ?: "—", style = t.serif(18.sp), maxLines = 1)
        }
        c.tableRows.forEach { row ->
            Column(Modifier.fillMaxWidth().height(compareRowHeight(row).dp)) {
                BasicText(
                    (c.rowLabels[row] ?: "").uppercase(), Modifier.height(COMPARE_LABEL_HEIGHT.dp).padding(top = 12.dp),
                    style = t.eyebrow(V.t3), maxLines = 1,
                )
                // The cell c.best marks for a row is drawn brighter and medium weight. Rows taller
                // than 22 allow two lines, so a row height of 40 gives two, while a missing entry
                // counts as 0 and gives one.
                BasicText(
                    col.cells[row] ?: "—",
                    style = t.sans(13.sp, if (c.best(row, col.optionId)) V.t1 else V.t2,
                        if (c.best(row, col.optionId)) FontWeight.Medium else FontWeight.Normal, 1.3f),
                    maxLines = if ((GRID_ROW_HEIGHT[row] ?: 0) > 22) 2 else 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The bar docked under the compare screen: "Choose" for the selected column (else the suggested,
 * else the first), with the compare notice above it. It rests above the tab bar, and [docked] also
 * leaves room for the floating dock.
 */
@Composable
fun BoxScope.CompareChooseLayer(engine: RentafenEngine, st: AppState, scroll: ScrollState, docked: Boolean) {
    val t = LocalVType.current
    val c = st.compare
    // The bar shows only while compare is open, has data and no option is already requested.
    val shown = st.compareOpen && c != null && st.requestedId == null
    val a by animateFloatAsState(if (shown) 1f else 0f, motionTween(240), label = "compare-choose")
    // The bar stays composed while it fades out, and draws nothing once it is fully faded and
    // hidden.
    if (a == 0f && !shown) return
    // Falls back from the selected column to the suggested one to the first. For example, with no
    // selection and suggestedId "b", the bar offers "b". With no columns it draws nothing.
    val target = c?.columns?.let { cols ->
        cols.firstOrNull { it.optionId == st.compareSelected } ?: cols.firstOrNull { it.optionId == c.suggestedId } ?: cols.firstOrNull()
    } ?: return
    Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            .padding(bottom = if (docked) FLOATING_DOCK_INSET else V.barHeight)
            .padding(horizontal = 16.dp, vertical = COMPARE_FOOT_PAD.dp)
            .graphicsLayer { alpha = a; translationY = (1f - a) * 12.dp.toPx() }
            .probe("compare-choose"),
    ) {
        st.compareNotice?.let {
            BasicText(it, Modifier.a11yLive().padding(bottom = 6.dp), style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.fillMaxWidth().height(COMPARE_CHOOSE_BAR.dp), contentAlignment = Alignment.Center) {
            // Requiring `shown` makes a tap during fade-out do nothing. compareBusy blocks a
            // second choose while one is running.
            WidePill("Choose " + target.label, true, enabled = shown && !st.compareBusy) { engine.chooseOptionAsync(target.optionId) }
        }
    }
}
