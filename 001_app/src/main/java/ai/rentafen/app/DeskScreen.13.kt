/*
 * Renders the approval prompt for the desk's current card in two forms: a fixed-height inline row
 * and a sheet that fades in and out. Both read the card's "confirm" object through str and obj,
 * and both hand the value stored under "deny" or "approve" to engine.confirm in a coroutine tied
 * to the composable. The row picks its content from the card's "confirm_state" string and shows a
 * countdown while that state is "pending". The sheet keeps the last sheet object it was given, so
 * it can still draw while it fades out.
 */
package ai.rentafen.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.seq1.kit.ui.motionTween

// Confirmation row: crossfades between the confirm states of the current card.
// Only a card shown in CARD mode has a confirm state; otherwise "not_available".
@Composable
private fun ConfirmRow(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // In any mode other than CARD, card is null, so state falls back to "not_available" and
    // confirm is null.
    val card = if (st.mode == DeskMode.CARD) st.card else null
    val state = card?.let { str(it, "confirm_state") } ?: "not_available"
    val confirm = card?.let { obj(it, "confirm") }
    // Pending countdown: nowMs is refreshed on a coarse 1 Hz tick, only while pending.
    var nowMs by remember { mutableStateOf(engine.now()) }
    // The effect restarts whenever state or st.confirmFetchedAt changes, which refreshes nowMs at
    // once instead of waiting for the next tick.
    LaunchedEffect(state, st.confirmFetchedAt) {
        // state is fixed for the life of one effect, so this loop runs until a key change or
        // leaving composition cancels it; for any state other than "pending" the effect ends at
        // once.
        while (state == "pending") {
            nowMs = engine.now()
            delay(1000)
        }
    }
    // The box keeps the height of DeskSlots.confirm in every state, including the empty one, so
    // the row always takes the same space.
    Box(
        Modifier
            .fillMaxWidth()
            .height(DeskSlots.confirm)
            .probe("desk-confirm"),
        contentAlignment = Alignment.CenterStart,
    ) {
        Crossfade(
            targetState = state,
            animationSpec = motionTween(240),
            label = "desk-confirm",
        ) { s ->
            val hint = confirm?.let { str(it, "hint") } ?: ""
            // hint comes from the current card's confirm even for a state that is still fading
            // out. "not_available" and any unknown state fall to the empty branch, leaving the box
            // blank.
            when (s) {
                "pending" -> Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // expires_at is read as a string and parsed to a Long; if it is missing or not
                    // numeric, "…" is shown. Both it and nowMs are divided by 1000, so both are
                    // treated as milliseconds.
                    val remaining = confirm?.let { str(it, "expires_at") }?.toLongOrNull()?.let { exp ->
                        val until = exp / 1000.0 - nowMs / 1000.0
                        // Partial seconds round up: expires_at 10500 and nowMs 8000 give 2.5,
                        // shown as "3s". Once the expiry is reached or passed, it shows "0s".
                        if (until <= 0) "0s" else "${ceil(until).toInt()}s"
                    } ?: "…"
                    // weight(1f) gives this text all the width the two buttons leave, so a long
                    // hint is cut with an ellipsis and the buttons stay in place.
                    Text(
                        "Approval · $hint · $remaining",
                        style = t.micro, color = t.ink, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Deny", style = t.micro, color = t.ink,
                        modifier = Modifier
                            .clip(RoundedCornerShape(7.dp))
                            .clickable {
                                // If confirm or its "deny" value is missing, the tap does nothing.
                                // Each tap launches a separate engine.confirm call, and leaving
                                // composition cancels calls still running.
                                confirm?.let { str(it, "deny") }?.let { u ->
                                    scope.launch { engine.confirm(u) }
                                }
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .probe("desk-confirm-deny"),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Approve", style = t.micro, color = t.ink,
                        modifier = Modifier
                            .clip(RoundedCornerShape(7.dp))
                            .clickable {
                                confirm?.let { str(it, "approve") }?.let { u ->
                                    scope.launch { engine.confirm(u) }
                                }
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .probe("desk-confirm-approve"),
                    )
                }
                "resolved", "stale" -> Text(
                    if (s == "stale") "Approved elsewhere" else "Resolved · $hint",
                    style = t.micro, color = t.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .probe("desk-confirm-receipt"),
                )
                "locked" -> Text(
                    "Locked · unlock to approve",
                    style = t.micro, color = t.ink, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .probe("desk-confirm-locked"),
                )
                else -> {}
            }
        }
    }
}

// Confirmation sheet, shown while st.confirmSheet is set.
@Composable
private fun ConfirmSheet(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Keep the last sheet alive for the exit animation.
    var last by remember { mutableStateOf<JsonObject?>(null) }
    // This assignment runs during composition, so last always holds the most recent non-null sheet
    // and is never cleared.
    st.confirmSheet?.let { last = it }
    // When st.confirmSheet becomes null, the content below stays composed for the 240 ms fade-out
    // and is drawn from last.
    AnimatedVisibility(
        visible = st.confirmSheet != null,
        enter = fadeIn(animationSpec = motionTween(240)),
        exit = fadeOut(animationSpec = motionTween(240)),
    ) {
        // Reading last instead of st.confirmSheet lets the title and buttons keep their values
        // through the exit fade.
        val sheet = last
        val confirm = sheet?.let { obj(it, "confirm") }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .probe("desk-confirm-sheet"),
        ) {
            // "Syncing" is shown when the sheet has no title.
            Text(
                sheet?.let { str(it, "title") } ?: "Syncing",
                style = t.micro, color = t.ink, maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Deny", style = t.micro, color = t.ink,
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .clickable {
                            // During the exit fade, the buttons still act on the last sheet's
                            // "deny" and "approve" values; a missing value makes the tap do
                            // nothing.
                            confirm?.let { str(it, "deny") }?.let { u ->
                                scope.launch { engine.confirm(u) }
                            }
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "Approve", style = t.micro, color = t.ink,
                    modifier = Modifier
                        .clip(RoundedCornerShape(7.dp))
                        .clickable {
                            confirm?.let { str(it, "approve") }?.let { u ->
                                scope.launch { engine.confirm(u) }
                            }
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
    }
}
