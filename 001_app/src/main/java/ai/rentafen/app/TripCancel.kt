package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

// Exit link kinds, as carried in the third slot of `TripCancelView.exitLink`.
const val EXIT_CANCEL = "cancel"
const val EXIT_WITHDRAW = "withdraw"

// Maximum length of a cancellation note.
const val MAX_CANCEL_NOTE = 500

// Design-token heights shared across the sheets and the exit row.
val EXIT_ROW_HEIGHT = 44.dp
private val CANCEL_SHEET_HEIGHT = 420.dp
private val WITHDRAW_SHEET_HEIGHT = 340.dp
private val TERMS_BOX_HEIGHT = 208.dp

// Whether the slot card shows: a cancellation request exists or the RSVP was withdrawn.
fun TripCancelView.slotCard(): Boolean = request != null || withdraw?.withdrawn == true

// Whether the paid-booking self-cancel block shows (from the "signed" stage on).
fun cancellationShown(j: JourneyView?): Boolean =
    j != null && j.index >= JOURNEY_STAGES.indexOf("signed")

@Composable
fun TripExitRow(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    // Only the home trip's exit link; a cancel link waits until the cancellation block shows.
    val exitLink = st.tripCancel
        ?.takeIf { tc -> tc.tripId == null || tc.tripId == st.homeTrip?.id }
        ?.exitLink
        ?.takeIf { link ->
            !(link.third == EXIT_CANCEL && !cancellationShown(st.homeJourney))
        }
    // Height and alpha follow whether there is a link to show.
    val expandProgress by animateFloatAsState(
        targetValue = if (exitLink != null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "exit-row",
    )
    // Height scales with the animation progress, e.g. 0.5 gives 22dp, and clipping keeps the
    // full-height content from drawing past the shrinking row. When the link goes away, the
    // content is dropped at once and only an empty row collapses.
    Row(
        Modifier
            .fillMaxWidth()
            .height(EXIT_ROW_HEIGHT * expandProgress)
            .clipToBounds()
            .probe("trip-exit-row")
            .graphicsLayer { alpha = expandProgress },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (exitLink != null) {
            // The triple holds the lead-in text, the link label and the kind.
            val (lead, link, kind) = exitLink
            // An empty lead-in adds no text and no trailing space.
            if (lead.isNotEmpty()) {
                BasicText(
                    "$lead ",
                    style = t.sans(13.sp, V.t3, lineHeight = 1.3f),
                    maxLines = 1,
                )
            }
            // The tap target keeps the full row height even while the row is animating, so it is
            // clipped rather than squeezed. Withdraw links open the withdraw sheet directly, and
            // any other kind goes through openCancelAsync. The test tag ends with the kind, such
            // as "rentafen-exit-cancel".
            Box(
                Modifier
                    .height(EXIT_ROW_HEIGHT)
                    .testTag("rentafen-exit-$kind")
                    .clickable(
                        onClickLabel = link,
                        onClick = { if (kind == EXIT_WITHDRAW) engine.openCancelSheet(EXIT_WITHDRAW) else engine.openCancelAsync() },
                    ),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicText(
                    link,
                    style = t.sans(
                        13.sp,
                        V.t2,
                        FontWeight.Medium,
                        1.3f,
                    ).copy(textDecoration = TextDecoration.Underline),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
