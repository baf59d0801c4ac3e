package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Trip-cancel UI.
 *
 *  - [TripCancelSlotCard] — in-body stage card: cancel requested (with a withdraw link)
 *    or request withdrawn (with a new-trip action).
 */

// ── Stage slot card (two stages) ──────────────────────────────────────────────
// Both stages share the same layout: eyebrow, one-line title, clamped body, then
//  - cancel requested — sent label + underlined withdraw link
//  - request withdrawn — a single new-trip action.
@Composable
fun TripCancelSlotCard(
    engine: RentafenEngine,
    st: AppState,
    v: TripCancelView,
) {
    val t = LocalVType.current
    val req = v.request
    // A withdraw record counts only once its withdrawn flag is set. If neither it nor a request is
    // present, the card shows empty text and no action row.
    val wd = v.withdraw?.takeIf { it.withdrawn }
    // Fixed card height; the body box takes the remaining space.
    Column(Modifier
        .fillMaxWidth().height(STAGE_CARD_HEIGHT).probe("stage-card")
        .clip(RoundedCornerShape(V.rCard))
        .background(V.s1)
        .border(1.dp, V.line, RoundedCornerShape(V.rCard))
        .padding(horizontal = 18.dp, vertical = 16.dp)
        .testTag(if (req != null) "rentafen-stage-cancel_requested" else "rentafen-stage-withdrawn")) {
        // Single-line uppercase eyebrow.
        BasicText((req?.eyebrow ?: wd?.doneEyebrow.orEmpty()).uppercase(),
            style = t.eyebrow(if (req != null) V.voice else V.t3),
            maxLines = 1)
        Spacer(Modifier.height(8.dp))
        // Title fitted to one line with a 17sp floor.
        FitLine(req?.title ?: wd?.doneTitle.orEmpty(), t.serif(22.sp), floor = 17f)
        Spacer(Modifier.height(6.dp))
        // Body clamped to 4 lines with ellipsis.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            BasicText(req?.body ?: wd?.doneBody.orEmpty(),
                style = t.sans(sz = 13.5.sp, color = V.t2, line = 1.4f),
                maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        // When both a request and a withdrawal exist, the request stage wins, matching the
        // eyebrow, title, body and test tag above.
        if (req != null) {
            // Sent label + " · " followed by the underlined withdraw link.
            Row(Modifier.fillMaxWidth().height(32.dp), verticalAlignment = Alignment.CenterVertically) {
                // The separator is part of the label text, so it always sits directly before the
                // link.
                BasicText(req.sentLabel + " · ", style = t.sans(sz = 12.5.sp, color = V.t2, line = 1.3f),
                    maxLines = 1)
                // The link is disabled while cancelBusy is set, so repeated taps cannot start a
                // second withdraw call before the first settles.
                Box(Modifier.hitTarget(null, 32.dp)
                        .testTag("rentafen-cancel-request-withdraw")
                        .clickable(enabled = !st.cancelBusy, onClickLabel = req.withdrawLabel) {
                            engine.withdrawCancelRequestAsync()
                        }, contentAlignment = Alignment.CenterStart) {
                    BasicText(req.withdrawLabel,
                        style = t.sans(sz = 12.5.sp, color = V.t1, weight = FontWeight.Medium, line = 1.3f)
                            .copy(textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline),
                        maxLines = 1)
                }
            }
        } else if (wd != null) {
            // Withdrawn stage: a single new-trip action.
            CardActions(listOf(CardAction("new_trip", wd.doneAction)), gap = 10.dp) { id, surface ->
                tripCancelSlotCardAction(engine, id, surface)
            }
        }
    }
}

private fun tripCancelSlotCardAction(engine: RentafenEngine, id: String, surface: String) {
    // Ids are matched after lowercasing with the root locale, so the match does not depend on the
    // device language. Unknown ids are ignored, and a blank surface falls back to the
    // booking-upgrade confirm screen.
    when (id.lowercase(java.util.Locale.ROOT)) {
        "new_trip" -> engine.orderBookingUpgrade(surface.ifBlank { UnverifiedAction.SCREEN_BOOKING_UPGRADE_CONFIRM })
    }
}
