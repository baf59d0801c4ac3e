package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import net.seq1.kit.ui.motionTween

@Composable
fun ChangeSlotCard(
    engine: RentafenEngine,
    st: AppState,
    c: ChangeCard,
) {
    val t = LocalVType.current
    val busy = st.changeBusy
    val shape = RoundedCornerShape(V.rCard)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(STAGE_CARD_HEIGHT)
            .probe("stage-card")
            .clip(shape)
            .background(V.s1)
            .border(1.dp, V.line, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag("rentafen-stage-change_${c.status}"),
    ) {
        // The fixed 16dp height keeps the layout still while the head text swaps.
        Crossfade(
            targetState = c.head,
            animationSpec = motionTween(240),
            modifier = Modifier
                .fillMaxWidth()
                .height(16.dp),
            label = "change-head",
        ) { h -> changeHeadContent(t, c, h) }
        Spacer(Modifier.height(10.dp))
        // Fixed-height body: each step crossfades on its own, otherwise the body text is shown.
        if (c.steps.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .probe("change-steps"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                c.steps.forEachIndexed { i, s ->
                    Crossfade(
                        targetState = RefundStep(i.toString(), state = if (s.state == "next") "todo" else s.state, label = s.label, sub = s.sub ?: ""),
                        animationSpec = motionTween(240),
                        label = "change-step-$i",
                    ) { rs -> changeStepContent(i, c, rs) }
                }
            }
        } else {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(CHANGE_BODY)
                    .probe("change-body"),
                contentAlignment = Alignment.TopStart,
            ) {
                c.body?.let {
                    BasicText(it, Modifier.testTag("rentafen-change-body"), t.sans(13.5.sp, V.t2, lineHeight = 1.4f), overflow = TextOverflow.Ellipsis, maxLines = 3)
                }
            }
            // This weighted filler takes the spare height so the actions stay at the bottom of the
            // fixed-height card, as the weighted steps column does in the other branch.
            Box(Modifier.weight(1f))
        }
        // A single withdraw action is shown as an underlined inline link instead of buttons.
        val soloWithdraw = c.actions.singleOrNull { it.key == CHANGE_WITHDRAW }
        if (soloWithdraw != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .hitTarget(null, 32.dp)
                        .testTag("rentafen-change-withdraw")
                        .clickable(enabled = !busy, onClickLabel = soloWithdraw.label) { engine.changeActionAsync(CHANGE_WITHDRAW) },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    BasicText(
                        soloWithdraw.label,
                        style = t.sans(12.5.sp, V.t1, FontWeight.Medium, lineHeight = 1.3f)
                            .copy(textDecoration = TextDecoration.Underline),
                        maxLines = 1,
                    )
                }
            }
        } else if (c.actions.isNotEmpty()) {
            // The primary flag comes from the first action only.
            CardActions(
                c.actions.map { CardAction(it.key, it.label) },
                c.actions.first().primary,
                10.dp,
            ) { key, s -> changeActionKey(busy, engine, key, s) }
        }
    }
}

// Keys of the actions a change card can offer.
const val CHANGE_WITHDRAW: String = "withdraw"

const val CHANGE_AGREE: String = "agree"

const val CHANGE_KEEP: String = "keep"

const val CHANGE_NEW_REQUEST: String = "new_request"

internal val CHANGE_ACTIONS = setOf(CHANGE_WITHDRAW, CHANGE_AGREE, CHANGE_KEEP, CHANGE_NEW_REQUEST)

const val MAX_CHANGE_NOTE: Int = 500

const val CHANGE_MAX_KINDS = 4

const val CHANGE_MAX_STEPS = 3

// Fixed slot heights.
private val CHANGE_ROW = 46.dp

private val CHANGE_BODY = 60.dp

private val CHANGE_SHEET_HEIGHT = 440.dp

/** The change tracked for the home trip card; null when it tracks another trip. */
fun AppState.homeChange(): TripChangeView? {
    val c = tripChange ?: return null
    val id = c.tripId
    // A change without a tripId counts as the home trip's. One with a tripId needs a home trip of
    // the same id, so it is dropped when there is no home trip.
    return if (id == null || id == homeTrip?.id) c else null
}

@Composable
private fun changeHeadContent(
    t: VType,
    c: ChangeCard,
    h: String,
) {
    BasicText(
        h,
        Modifier.testTag("rentafen-stage-change_${c.status}-${if (h == c.head) "head" else "countdown"}"),
        t.sans(12.sp, V.t3),
        maxLines = 1,
    )
}

@Composable
private fun changeStepContent(
    i: Int,
    c: ChangeCard,
    rs: RefundStep,
) {
    RefundStepRow(i, RefundStep(i.toString(), rs.state, rs.label, rs.sub), Modifier.testTag("rentafen-change-step-${if (rs.state == "next") "todo" else rs.state}-$i"))
}

private fun changeActionKey(
    busy: Boolean,
    engine: RentafenEngine,
    key: String,
    s: String,
) = engine.changeActionAsync(key, s.ifEmpty { null })
