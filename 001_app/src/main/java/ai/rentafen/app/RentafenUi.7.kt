package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

/**
 * Bottom tab bar. Tabs entering or leaving resize, fade and shrink instead of jumping, and an
 * underline rail slides to the selected tab.
 */
@Composable
private fun BottomBar(tab: Tab, tabs: List<Tab>, onTab: (Tab) -> Unit) {
    val t = LocalVType.current
    // Each tab's presence animates between 0 and 1 as it enters or leaves the visible set.
    val presence = Tab.entries.map { item ->
        animateFloatAsState(
            if (tabs.contains(item)) 1f else 0f,
            motionTween(240, V.ease), label = "tab-slot-${item.name}",
        )
    }
    // A removed tab stays in the row until its presence drops to .001, so its exit animation can
    // play.
    val shown = Tab.entries.filter { tabs.contains(it) || presence[it.ordinal].value > .001f }
    // If the selected tab is not shown, indexOf gives -1. Clamping makes the rail rest on the
    // first slot.
    val idx = shown.indexOf(tab).coerceAtLeast(0)
    val rail by animateFloatAsState(
        idx.toFloat(), motionTween(240, V.ease), label = "tab-rail",
    )
    Row(
        Modifier
            .fillMaxWidth()
            .height(V.barHeight)
            .probe("bar")
            .drawWithContent { // active underline rail
                drawContent()
                // With no tabs the fold gives a total of 0, and the slot width would divide by it.
                if (shown.isEmpty()) return@drawWithContent
                // This uses the same .001 floor as the Column weights, so slot widths here match
                // the laid-out row. With presences 1, 1 and .5 the total is 2.5, so each full tab
                // gets width / 2.5.
                val total = shown.fold(0f) { sum, s -> sum + presence[s.ordinal].value.coerceAtLeast(.001f) }
                val slot = size.width / total                      // width of a fully present tab
                // This is the centre of slot idx. For example, rail 1 gives 1.5 slots from the
                // left.
                val center = (rail + .5f) * slot
                val line = slot * .64f                             // 64% of tab width
                drawLine(
                    V.t1, Offset(center - line / 2f, 0f), Offset(center + line / 2f, 0f),
                    strokeWidth = 1.5.dp.toPx(),
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        shown.forEach { item ->
            val on = item == tab
            val selected by animateFloatAsState(
                if (on) 1f else 0f, motionTween(240, V.ease), label = "tab-${item.name}",
            )
            val c = lerpColor(V.t3, V.t1, selected)
            val p = presence[item.ordinal].value
            // Weight must stay above zero, hence the floor. At presence 0 the tab is also
            // transparent and scaled to 82%.
            Column(
                Modifier
                    .weight(p.coerceAtLeast(.001f))
                    .height(V.barHeight)
                    .graphicsLayer { alpha = p; scaleX = .82f + .18f * p; scaleY = .82f + .18f * p }
                    .testTag("rentafen-tab-${tagSlug(item.label)}")
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onTab(item) }
                    .semantics { contentDescription = "${item.label} tab" },
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TabIcon(item, c, selected)
                Spacer(Modifier.height(4.dp))
                BasicText(
                    item.label.uppercase(),
                    style = t.sans(9.5.sp, c, FontWeight.Medium).copy(letterSpacing = .09.em, lineHeight = 13.2.sp),
                    maxLines = 1,
                )
            }
        }
    }
}
