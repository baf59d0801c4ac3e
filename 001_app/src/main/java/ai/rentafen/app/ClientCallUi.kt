/*
 * Renders the client call from ClientCall.state, a flow collected as Compose state.
 * DockOrCallStrip swaps the dock for the call strip while the state is onStrip. ClientCallSheet
 * shows bookable slots for the Choose state. clientCallNotice yields the text for an Ended or
 * Failed call. Every button only forwards to ClientCall or RentafenEngine. DockOrCallStrip also
 * clears an Ended or Failed state after CALL_NOTICE_MS, so it must stay in composition for that
 * notice to go away.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

// The client call as the shell places it: the strip in the dock's slot, the sheet for picking a
// time, and the one-line notice under the thread. Each renders ClientCallState; the engine decides.

/** The call strip while the call is on the strip, else the dock; both sit in one "dock-slot". */
@Composable
fun DockOrCallStrip(engine: RentafenEngine, dock: @Composable () -> Unit) {
    val call = engine.clientCall
    // Each new state from the flow recomposes the slot.
    val cs by call.state.collectAsState()
    Box(Modifier.fillMaxWidth().probe("dock-slot")) {
        if (cs.onStrip) CallStrip(call, cs, engine::nowMs) else dock()
    }
    // An ended or failed call leaves its line in the notice for a while, then quietly goes.
    LaunchedEffect(cs) {
        // The effect is keyed on cs, so any newer state cancels a pending delay, and an old timer
        // never dismisses a later call.
        if (cs is ClientCallState.Ended || cs is ClientCallState.Failed) {
            delay(CALL_NOTICE_MS)
            // Runs after 8_000 ms of the same Ended or Failed state.
            call.dismiss()
        }
    }
}

/** The line the thread's notice row shows for an ended or failed call, else null. */
@Composable
fun clientCallNotice(engine: RentafenEngine): String? {
    val cs by engine.clientCall.state.collectAsState()
    // The local `s` gives a stable value for the smart casts, which the delegated `cs` does not
    // allow.
    return when (val s = cs) {
        is ClientCallState.Ended -> s.line
        is ClientCallState.Failed -> s.message
        else -> null
    }
}

// The strip takes the dock's exact box (the same padding, width and height as the dock's row).
@Composable
private fun CallStrip(call: ClientCall, cs: ClientCallState, now: () -> Long) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    Row(
        Modifier
            .padding(horizontal = 14.dp)
            .fillMaxWidth()
            .height(V.dockHeight)
            .probe("call-strip")
            .clip(RoundedCornerShape(V.rPill))
            .background(V.s2)
            .border(1.dp, V.line2, RoundedCornerShape(V.rPill))
            .padding(start = 18.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Finding and InCall fall back when their headline is blank. Ringing uses its headline as
        // it is, and every other state reads "Connecting…".
        val line = when (cs) {
            is ClientCallState.Finding -> cs.headline.ifBlank { "Finding your broker…" }
            is ClientCallState.InCall -> cs.headline.ifBlank { cs.label }
            is ClientCallState.Ringing -> cs.headline
            else -> "Connecting…"
        }
        Column(Modifier.weight(1f)) {
            BasicText(line, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = t.sans(13.sp, V.t1, weight = FontWeight.Medium))
            // With a headline, the label moves beside the clock. With a blank headline the label
            // is already the main line, so null is passed and it is not shown twice.
            if (cs is ClientCallState.InCall) CallClock(cs.connectedAtMs, cs.label.takeIf { cs.headline.isNotBlank() }, now)
            if (cs is ClientCallState.Ringing && cs.body.isNotBlank())
                BasicText(cs.body, maxLines = 1, overflow = TextOverflow.Ellipsis, style = t.sans(11.5.sp, V.t2))
        }
        when (cs) {
            is ClientCallState.Ringing -> {
                // Decline goes straight through with the ring's callRef, while Answer runs in the
                // strip's coroutine scope.
                Pill("Decline", hPad = 10.dp) { call.declineRing(cs.callRef) }
                Pill("Answer", voice = true, hPad = 10.dp) { scope.launch { answerRingCall(call, cs) } }
            }
            is ClientCallState.InCall -> {
                // The pill is solid while muted and flips the mute each tap.
                Pill(if (cs.muted) "Unmute" else "Mute", solid = cs.muted, hPad = 10.dp) { call.setMute(!cs.muted) }
                val routes = call.routes()
                // Only a phone with somewhere else to send the audio offers the route key.
                if (routes.size > 1) Pill(cs.route.label, hPad = 10.dp) { call.setRoute(nextRoute(cs.route, routes)) }
                Pill("Hang up", voice = true, hPad = 10.dp) { call.hangUp() }
            }
            else -> Pill("Hang up", voice = true, hPad = 10.dp) { call.hangUp() }
        }
    }
}

// The call's running time by the engine's clock [clockMs] (which stamped connectedAtMs), m:ss,
// ticking once a second, then the strip label if any.
@Composable
private fun CallClock(connectedAtMs: Long, label: String?, clockMs: () -> Long) {
    // Seeded from the clock, so the first frame shows the right time before the loop ticks.
    var now by remember { mutableStateOf(clockMs()) }
    // A new connectedAtMs restarts the loop. The loop ends when CallClock leaves composition.
    LaunchedEffect(connectedAtMs) {
        while (true) { now = clockMs(); delay(1_000) }
    }
    // For example, connected at 1_000 with now at 66_000 gives 65_000 ms elapsed, which shows as
    // "1:05".
    val clock = callClock(now - connectedAtMs)
    BasicText(if (label.isNullOrBlank()) clock else "$clock · $label", maxLines = 1, overflow = TextOverflow.Ellipsis,
        style = LocalVType.current.mono(11.5.sp, V.t2))
}

/** The sheet for a call that can't happen now: nobody free, or the card's Book. Slots book a time. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ClientCallSheet(engine: RentafenEngine) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    val call = engine.clientCall
    val cs by call.state.collectAsState()
    // Non-null only in the Choose state. It drives the back handler and the fade target.
    val choose = cs as? ClientCallState.Choose
    // Back closes the sheet only while a Choose state is showing.
    BackHandler(enabled = choose != null) { call.dismiss() }
    val a by animateFloatAsState(if (choose != null) 1f else 0f, motionTween(V.POP, V.ease), label = "call-sheet")
    // The last sheet shown stays in place while it fades out.
    val shown = remember { arrayOfNulls<ClientCallState.Choose>(1) }
    if (choose != null) shown[0] = choose
    val cur = shown[0]
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = a }) {
        // Fully faded, or never shown, means nothing is drawn inside.
        if (a <= 0f || cur == null) return@Box
        // A tap outside the card dismisses the call.
        Box(Modifier.fillMaxSize().background(V.scrim).scrimTaps { call.dismiss() })
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = V.barHeight)
                .probe("call-sheet-card")
                .graphicsLayer { translationY = (1f - a) * 24.dp.toPx() }
                .clip(RoundedCornerShape(V.rSheet))
                .background(V.s1)
                .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
                .scrimTaps()
                .semantics {
                    paneTitle = cur.headline
                    // The accessibility dismiss action closes the sheet and returns true to report
                    // it handled.
                    dismiss("Close") { call.dismiss(); true }
                }
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            BasicText("BOOK A CALL", maxLines = 1,
                modifier = Modifier.a11yHeading(), style = t.eyebrow(V.voice))
            Spacer(Modifier.height(12.dp))
            BasicText(cur.headline, style = t.sans(17.sp, V.t1, weight = FontWeight.Medium, lineHeight = 1.3f))
            cur.body?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(6.dp))
                BasicText(it, style = t.sans(14.sp, V.t2, lineHeight = 1.4f))
            }
            Spacer(Modifier.height(16.dp))
            // The engine books for the thread's trip; the sheet passes only the slot.
            for (slot in cur.slots) {
                // One button per slot, passing only the slot's time to bookSlot.
                WidePill(slot.label) { scope.launch { bookSlot(engine, slot.at) } }
                Spacer(Modifier.height(8.dp))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Pill("Not now") { call.dismiss() }
            }
        }
    }
}

// How long an ended or failed call's line stays in the notice.
private const val CALL_NOTICE_MS = 8_000L
