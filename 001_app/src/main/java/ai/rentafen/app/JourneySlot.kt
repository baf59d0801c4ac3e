/*
 * Chooses and draws the single journey card for the home trip, and the whose-turn line.
 * JourneySlot resolves every candidate first and then takes the first non-null one in a fixed
 * order: a change hides a refund, a refund hides a cancellation, and so on down to a drawn next
 * step. StageCard renders any served card and routes its buttons either to a next-step coroutine
 * or to engine.sendAsync.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The trip's one journey card, the first that exists for the home trip: a change under way, a
 * refund, a cancellation, the holding/options stage card, the secure-your-flight card, the
 * agreement, else the served next step. [show] is false while the post-trip feedback takes the
 * slot.
 */
@Composable
internal fun JourneySlot(engine: RentafenEngine, st: AppState, show: Boolean, platform: RentafenPlatform) {
    if (!show) return
    val trip = st.homeTrip ?: return
    val j = st.homeJourney
    // A saved choice counts only when it belongs to this trip.
    val choice = st.choice?.takeIf { it.tripId == trip.id }
    val now = engine.nowMs()
    val change = st.homeChange()?.card
    val refund = st.homeRefund()
    // A cancellation with no trip id applies to whichever trip is home, and slotCard must also
    // agree before it can take the slot.
    val cancel = st.tripCancel?.takeIf { (it.tripId == null || it.tripId == trip.id) && it.slotCard() }
    // This is computed even when an earlier card wins, because every candidate is resolved before
    // the when picks one.
    val stage = stageCard(j, st.homeOptions, choice, now)
    val secure = j?.secure
    when {
        change != null -> ChangeSlotCard(engine, st, change)
        refund != null -> RefundSlotCard(engine, platform, refund)
        cancel != null -> TripCancelSlotCard(engine, st, cancel)
        stage != null -> StageCard(engine, st, platform, stage)
        // The checking flag is shown only while this very trip is being checked and its fee is
        // still due.
        secure != null -> SecureSlotCard(engine, secure, st.secureChecking == trip.id && secure.state == "fee_due")
        trip.agreement != null -> AgreementCard(engine, st, platform, trip.agreement)
        else -> drawnNextStep(j, st.homeOptions, choice, now, trip.agreement)?.let { StageCard(engine, st, platform, it) }
    }
}

/**
 * A served stage card: eyebrow, title, body, meta line and its actions. An action with a
 * next-step route runs it; the rest are sent as chip commands (view_options, compare_options…).
 */
@Composable
private fun StageCard(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, v: StageCardView) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxWidth().height(STAGE_CARD_HEIGHT).probe("stage-card")
            .clip(RoundedCornerShape(V.rCard))
            .background(V.s1)
            .border(1.dp, V.line, RoundedCornerShape(V.rCard))
            .padding(horizontal = 18.dp, vertical = 16.dp)
            .testTag("rentafen-stage-${v.key}"),
    ) {
        BasicText(v.eyebrow.uppercase(), style = t.eyebrow(V.voice), maxLines = 1)
        Spacer(Modifier.height(8.dp))
        FitLine(v.title, t.serif(22.sp), 17f)
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // The weighted box takes whatever height the fixed-height card has left, so a long
            // body is cut at four lines while the meta line and actions stay in place.
            BasicText(v.body, style = t.sans(13.5.sp, V.t2, lineHeight = 1.4f), maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        v.meta?.let { BasicText(it, style = t.sans(12.5.sp, V.t3, lineHeight = 1.3f), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        CardActions(v.actions, top = 10.dp) { key, words ->
            val route = nextStepRoute(key)
            // The route runs in the composition's scope, so leaving the screen cancels it; other
            // keys go out with the button's words as a chip command.
            if (route != null) scope.launch { runOptionsAction(route, engine, st, platform) }
            else engine.sendAsync(words, key)
        }
        // While a saved choice can still change, the card offers to undo it.
        if (v.undoLink) TextLink("Change my choice", quiet = true) { engine.undoChoiceAsync() }
    }
}

/**
 * The whose-turn line under the route band: a dot lit in the voice colour when the move is the
 * client's, and the line's text (the trip's status while no journey is loaded). Once the served
 * status line's end has passed, its at-expiry words show with a retry that reloads the trip.
 */
@Composable
internal fun TurnLine(journey: JourneyView?, status: String?, opPay: String?, onRetry: () -> Unit) {
    val t = LocalVType.current
    val turn = whoseTurn(journey, opPay)
    // The dot lights only when whoseTurn returns a turn that is the client's; a null turn counts
    // as not the client's.
    val mine = turn?.clients == true
    val line = journey?.statusLine
    // This reads the device clock at composition, so an end time of exactly now already counts as
    // passed.
    val overdue = line?.endsAtMs?.let { it <= System.currentTimeMillis() } == true
    Row(
        Modifier.fillMaxWidth().height(40.dp).probe("turn-line"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (mine) V.voice else V.t3))
        Spacer(Modifier.width(10.dp))
        // The text falls through the expiry words, then the turn text, then the raw status, where
        // "awaiting_payment" becomes "Awaiting payment", and finally a fixed placeholder.
        BasicText(
            (if (overdue) line?.atExpiry else null) ?: turn?.text
                ?: status?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "Checking your trip",
            Modifier.weight(1f),
            style = t.sans(13.5.sp, if (mine) V.t1 else V.t2, lineHeight = 1.3f),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (overdue) TextLink("Try again", quiet = true, onClick = onRetry)
    }
}
