/*
 * Compose screens for a call desk driven by a DeskEngine. Every surface collects engine.state into
 * a DeskUi, picks sign-in, the full desk board or the handset board from its mode and line, and
 * lays out fixed-height slots whose sizes come from DeskSlots. User actions go back to the engine,
 * either directly or through suspend helpers launched on a coroutine scope remembered by each
 * composable. Most text is read from server JSON objects (card, inbound, appThread, day, confirm)
 * through str/int/arr helpers. Missing fields fall back to fixed wording or to a single space, so
 * a line keeps its height. Local state is limited to the sign-in link, a countdown clock and the
 * last confirm sheet; everything else lives in the engine's state.
 */
package ai.rentafen.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import net.seq1.kit.ui.QrCode
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.scrollFadeEnd

/**
 * The Rentafen double. Entry point into the engine.
 */
@Composable
fun RentafenDeskApp(engine: DeskEngine, onLeave: (() -> Unit)? = null) {
    // The standalone entry wraps the screen in RentafenTheme and passes onLeave through unchanged.
    // The sign-in form and the leave effect inside deskScreen can therefore hand control back to a
    // host, and with a null onLeave they never do.
    RentafenTheme { deskScreen(engine, onLeave) }
}

/**
 * The Desk tab, together with its opening surface. It fills the space it is given, and
 * one surface cuts to the next on the shared motion spec instead of snapping.
 */
@Composable
fun DeskInApp(engine: DeskEngine) {
    val t = LocalVType.current
    // The State object itself, not just its value, is handed to DeskInAppContent inside the
    // Crossfade. Each copy that the crossfade draws then reads the latest engine state rather than
    // the value captured when the lambda was built.
    val stState = engine.state.collectAsState()
    val st by stState
    // Refresh whenever the mode changes and the engine is still loading.
    LaunchedEffect(st.mode) {
        // For example, after a sign-in moves the mode from SIGNED_OUT to LOADING, the effect
        // restarts with the new key and calls refresh once. A later change back to LOADING would
        // call it again.
        if (st.mode == DeskMode.LOADING) engine.refresh()
    }
    Box(
        modifier = Modifier.fillMaxSize().probe("desk-tab"),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Keyed on a Boolean, so only entering or leaving SIGNED_OUT crossfades; moves between
        // other modes recompose DeskInAppContent in place without animating.
        Crossfade(
            targetState = st.mode == DeskMode.SIGNED_OUT,
            animationSpec = motionTween(240),
            label = "desk-tab-opening",
        ) { opening ->
            DeskInAppContent(engine, t, stState, opening)
        }
    }
}

@Composable
private fun deskScreen(engine: DeskEngine, onLeave: (() -> Unit)? = null) {
    // This follows the same pattern as DeskInAppContent. refreshIfLoading is given the State
    // object, so it can look at the mode current when the effect runs rather than at a value fixed
    // at composition.
    val stState = engine.state.collectAsState()
    val st by stState
    // Keyed on Unit, this runs once when the screen enters composition: a stored session
    // (LOADING) is refreshed from the server.
    LaunchedEffect(Unit) {
        refreshIfLoading(engine, stState)
    }
    // Hand control back to the host once the desk is no longer shown.
    val leaving = onLeave != null && !st.showsDesk()
    LaunchedEffect(leaving) {
        if (leaving) onLeave?.invoke()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(V.ink)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only entering or leaving SIGNED_OUT animates. The choice between handset and desk board
        // is read from the live st, so switching line type swaps boards without a crossfade.
        Crossfade(
            targetState = st.mode == DeskMode.SIGNED_OUT,
            animationSpec = motionTween(240),
            label = "desk-signin",
        ) { out ->
            when {
                out -> DeskSignIn(engine, st, onLeave)
                st.line.isHandset -> HandsetBoard(engine, st)
                else -> DeskBoard(engine, st)
            }
        }
    }
}

/** Sign-in: paste or open the one-time link, then sign in; optionally leave back to Rentafen. */
@Composable
private fun DeskSignIn(engine: DeskEngine, st: DeskUi, onLeave: (() -> Unit)? = null) {
    val t = LocalVType.current
    // The typed link lives only in this composable, through remember and not rememberSaveable. It
    // is handed to redeemLink as the MutableState, so the engine reads whatever the field holds at
    // click time.
    val scope = rememberCoroutineScope()
    val linkState = remember { mutableStateOf("") }
    val link by linkState
    Column(modifier = probe(Modifier.widthIn(max = 480.dp).fillMaxWidth().padding(24.dp), "desk-signin")) {
        Spacer(Modifier.height(48.dp))
        BasicText("Rentafen desk", modifier = Modifier.a11yHeading(), style = t.serif(30.sp))
        Spacer(Modifier.height(12.dp))
        BasicText(
            "Open the sign-in link we sent you on this device, or paste it here. It works once, and only on this device.",
            style = t.sans(15.sp, V.T2),
        )
        Spacer(Modifier.height(24.dp))
        val field = probe(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(V.RCard))
                .background(V.S2)
                .border(1.dp, V.Line2, RoundedCornerShape(V.RCard))
                .padding(horizontal = 14.dp),
            "desk-link-field",
        )
        Box(modifier = field, contentAlignment = Alignment.CenterStart) {
            // The placeholder is drawn in the same Box under the text field and shows only while
            // the trimmed link is empty.
            if (link.isEmpty()) BasicText("Sign-in link", style = t.sans(15.sp, V.T3))
            BasicTextField(
                value = link,
                onValueChange = { onSignInLinkChange(linkState, it) },
                modifier = Modifier.fillMaxWidth().semantics { signInLinkSemantics() },
                textStyle = t.sans(15.sp),
                singleLine = true,
                cursorBrush = SolidColor(V.T1),
            )
        }
        Spacer(Modifier.height(12.dp))
        // The 22.dp height is reserved even when there is no error, so an error appearing or
        // clearing does not move the button below it.
        Box(modifier = probe(Modifier.fillMaxWidth().height(22.dp), "desk-signin-message")) {
            st.signInError?.let {
                BasicText(
                    it,
                    modifier = Modifier.a11yLive(),
                    style = t.sans(13.sp, V.signal),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = probe(Modifier, "desk-signin-button")) {
            // While busy, the label reads "Signing in…" and the pill is disabled. It is also
            // disabled while the link is blank. The click lambda is remembered on scope and engine
            // only, because it reads linkState when clicked rather than capturing the link text.
            Pill(
                if (st.busy) "Signing in\u2026" else "Sign in",
                true,
                link.isNotBlank() && !st.busy,
                onClick = remember(scope, engine) { { scope.launch { redeemLink(engine, linkState) } } },
            )
        }
        // The Back pill appears only when a host supplied onLeave, and it is disabled while a
        // sign-in is in flight.
        if (onLeave != null) {
            Spacer(Modifier.height(12.dp))
            Row(modifier = probe(Modifier, "desk-signin-back")) {
                Pill(
                    "Back to Rentafen",
                    false,
                    !st.busy,
                    onClick = remember(onLeave) { { onLeave() } },
                )
            }
        }
    }
}

@Composable
private fun DeskBoard(engine: DeskEngine, st: DeskUi) {
    // The bar stays fixed while the slot column below it takes the remaining height and scrolls.
    // Each slot has a fixed DeskSlots height, so content changes never reflow the board.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(modifier = Modifier.widthIn(max = DeskSlots.maxWidth).fillMaxSize()) {
            DeskBar(engine, st)

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                StatusLine(st)

                Slot("desk-who", DeskSlots.who) { DeskBoardWhoYouAre(st) }
                Slot("desk-they", DeskSlots.they) { DeskBoardWhoTheyAre(st, engine) }
                Slot("desk-trip", DeskSlots.trip) { DeskBoardTrip(engine, st) }
                Slot("desk-goal", DeskSlots.goal) { DeskBoardGoal(engine, st) }
                // The app-thread slot exists only in CARD mode with a thread present. Outside that
                // case the slots below it move up by its height.
                if (st.mode == DeskMode.CARD && st.appThread != null) {
                    Slot("desk-thread", DeskSlots.thread) { DeskBoardAppThread(engine, st) }
                }
                Slot("desk-call", DeskSlots.call, line = false) { DeskBoardCall(engine, st) }

                // Voice line controls, then the preview of a pending confirm.
                LivePanel()
                ConfirmRow(engine, st)

                Slot("desk-notes", DeskSlots.notes) { DeskBoardNotes(engine, st) }
                Slot("desk-next", DeskSlots.next, line = false) { deskBoardNextRow(engine, st) }
                Spacer(Modifier.height(24.dp))
            }
        }

        // The sheets are drawn after the Column in the same Box, which puts them on top of the
        // board. ConfirmSheet is always composed because it animates its own visibility, while the
        // day and pair sheets leave composition when closed.
        if (st.dayOpen) DayPlanSheet(engine, st)
        ConfirmSheet(engine, st)
        if (st.line.pairOpen) PairSheet(engine, st)
    }
}

// A padded, fixed-height box that holds the given content and can draw a line behind it.
@Composable
private fun Slot(tag: String, h: Dp, line: Boolean = true, content: @Composable () -> Unit) {
	// The height is set before the padding, so the vertical padding eats into h. A slot of 120.dp
	// leaves 104.dp for its content.
	val mod =
		probe(
			Modifier
				.fillMaxWidth()
				.height(h),
			tag,
		).then(if (line) Modifier.drawBehindLine(false) else Modifier)
	Box(mod.padding(vertical = 8.dp)) { content() }
}

// Top bar with the title, the progress line and the day-plan, pair and sign-out pills.
@Composable
private fun DeskBar(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // The bar has its own fixed DeskSlots.bar height and sits outside the scrolling column, so it
    // stays visible while the slots scroll.
    Row(modifier = Modifier.fillMaxWidth()
        .height(DeskSlots.bar).padding(horizontal = 16.dp).probe("desk-bar").drawBehindLine(false),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            BasicText("Rentafen desk" + (if (st.canary) " · canary" else ""),
                style = t.sans(15.sp, V.t1, FontWeight.SemiBold, 1.2f),
                maxLines = 1)
            // The fallback order is the server's progress line, then "Signed in as" with the agent
            // name, then a single space that keeps the second line's height. For example, no
            // progressLine and an agentName of "A" shows "Signed in as A".
            val progressLine = st.progressLine ?: st.agentName?.let { "Signed in as $it" } ?: " "
            BasicText(
                progressLine,
                modifier = Modifier.fillMaxWidth().probe("desk-progress"),
                style = t.sans(12.sp, V.t3, lineHeight = 1.3f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The trailing Unit makes the lambda a () -> Unit instead of returning the Job from
            // launch, which matches Pill's onClick. Remembering it on scope and engine keeps the
            // same lambda across recompositions.
            val dayPlan = remember(scope, engine) { { scope.launch { openDay(engine) }; Unit } }
            // Both the Day plan and Pair pills are disabled while the desk is LOADING. The pair
            // pill's 104.dp box keeps its width fixed when its label switches between "Paired" and
            // "Pair phone".
            Pill("Day plan", false, enabled = st.mode != DeskMode.LOADING, onClick = dayPlan)
            Box(
                Modifier.width(104.dp).probe("desk-pair-button"),
                contentAlignment = Alignment.Center,
            ) {
                val pair = remember(scope, engine) { { scope.launch { openPair(engine) }; Unit } }
                Pill(if (st.line.paired) "Paired" else "Pair phone", false, enabled = st.mode != DeskMode.LOADING, onClick = pair)
            }
            // Sign out is hidden when the engine came from the app's own sign-in.
            if (!engine.fromAppSignIn) {
                val signOut = remember(engine) { { engine.signOut() } }
                Pill("Sign out", false, onClick = signOut)
            }
        }
    }
}

@Composable private fun StatusLine(st: DeskUi) {
    val t = LocalVType.current
    // The first match wins: an error, then an inbound call, then loading, then the card's call
    // phase. For example, in CARD mode with st.inbound set, the inbound status shows instead of
    // "Read the card, then Call.". Other modes get null, which leaves the fixed-height box empty.
    val msg = when {
        st.error != null -> st.error
        // With an inbound call on the desk, describe that call rather
        // than the card's call prompts.
        st.inbound != null && (st.mode == DeskMode.INBOUND || st.mode == DeskMode.CARD) ->
            inboundStatus(st)
        st.mode == DeskMode.LOADING -> "Loading your desk…"
        st.mode == DeskMode.CARD -> when (st.callPhase) {
            CallPhase.IDLE -> "Read the card, then Call."
            CallPhase.DIALLING -> "Ringing your phone, then the client."
            CallPhase.IN_CALL -> "On the call."
            CallPhase.WRAP_UP -> "Call ended. Pick the outcome, then Next."
        }
        else -> null
    }
    Box(
        modifier = probe(Modifier.fillMaxWidth().height(DeskSlots.status), "desk-status"),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Error text uses the signal colour. Any other message uses the muted colour.
        if (msg != null) BasicText(msg, modifier = Modifier.a11yLive(), style = t.sans(13.sp, if (st.error != null) V.signal else V.t3), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// The status line for an inbound call, by the state the server gives it.
private fun inboundStatus(st: DeskUi): String = when (st.inbound?.let { str(it, "state") }) {
    "ringing", "connecting" -> "An inbound call is ringing. Answer it."
    "connected" -> "On an inbound call."
    "taken_by_colleague" -> "A colleague answered this call."
    else -> "The inbound call has ended. Press Next to carry on."
}

@Composable private fun Eyebrow(text: String) {
    val t = LocalVType.current
    // The text is uppercased here, so callers pass normal case. Each eyebrow is also marked as a
    // heading for accessibility.
    BasicText(text.uppercase(), modifier = Modifier.a11yHeading(), style = t.eyebrow())
}

@Composable private fun WhoYouAre(st: DeskUi) {
    val t = LocalVType.current
    val c = st.card
    // The lead names the card's persona when it has one, else speaks
    // for Rentafen.
    val human: String? = c?.obj("persona")?.str("name")
    Column {
        Eyebrow("Who you are")
        Spacer(Modifier.height(6.dp))
        BasicText(
            text = if (human != null) "You are $human, Rentafen." else "You speak for Rentafen.",
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = t.serif(19.sp),
        )
        // The tone card in plain words. A blank keeps the line reserved
        // like the serif lead so the card can't jump on first paint.
        BasicText(
            text = c?.str("tone_card") ?: " ",
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = t.sans(12.sp, V.t3, lineHeight = 1.3f),
        )
    }
}

@Composable
private fun WhoTheyAre(st: DeskUi, engine: DeskEngine) {
    val t = LocalVType.current
    val card = st.card
    Column {
        // An inbound call takes the eyebrow ahead of the card's kind. An operator card reads "Who
        // you are calling", and anything else reads "Who they are".
        Eyebrow(
            when {
                st.inbound != null -> "Who is calling"
                card?.str("kind") == "operator" -> "Who you are calling"
                else -> "Who they are"
            },
        )
        Spacer(Modifier.height(6.dp))
        // There are three cases: no card during an inbound call shows what the number matched, no
        // card and no call shows a blank line, and a card shows its name and facts.
        if (card == null && st.inbound != null) {
            InboundCaller(st.inbound)
        } else if (card == null) {
            // Blank placeholder line while no card is loaded.
            BasicText(" ", style = t.sans(15.sp))
        } else {
            // The name tries operator_name, then client_first_name, then "The client".
            val name = card.str("operator_name") ?: card.str("client_first_name") ?: "The client"
            val isClient = card.str("kind") != "operator"
            // Missing pieces are dropped. The profile appears only on client cards, with
            // underscores turned into spaces, and the attempt appears only above 1. For example,
            // profile "first_time", intent_score 7 and attempt 1 give "first time · intent 7".
            val bits = listOfNotNull(
                card.str("client_profile")?.replace('_', ' ')?.takeIf { isClient },
                card.int("intent_score")?.let { "intent $it" },
                card.str("client_local_time")?.let { "their time $it" },
                card.int("attempt")?.takeIf { it > 1 }?.let { "attempt $it" },
            )
            BasicText(
                text = name,
                maxLines = 1,
                style = t.sans(16.sp, color = V.T1, weight = FontWeight.Medium, lineHeight = 1.25f),
            )
            BasicText(
                text = bits.joinToString(" · ").ifEmpty { " " },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = t.sans(12.sp, color = V.T3, lineHeight = 1.3f),
            )
        }
    }
}

// Who is calling in, before a card loads: what the number matched.
@Composable
private fun InboundCaller(ib: JsonObject) {
    val t = LocalVType.current
    BasicText(
        when (str(ib, "matched")) {
            "one" -> "A client with one trip"
            "several" -> "A client with several trips"
            else -> "A number we do not have"
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = t.sans(16.sp, color = V.T1, weight = FontWeight.Medium, lineHeight = 1.25f),
    )
}

/* ── the trip block: crossfades between desk modes ─── */

@Composable
private fun TripBlock(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    // Unlike the top-level crossfade, this one is keyed on the full mode, so every mode change
    // fades the trip block. The body receives the crossfade's mode, so an outgoing copy keeps its
    // old layout while it fades.
    Crossfade(targetState = st.mode, animationSpec = motionTween(240), label = "desk-trip") { mode ->
        tripBlockBody(t, st, engine, mode)
    }
}

/**
 * Modes without an entry, such as CARD, get a single space, which keeps the eyebrow line's height.
 */
private fun stateEyebrow(m: DeskMode): String = when (m) {
    DeskMode.LOADING -> "Loading"
    DeskMode.INBOUND -> "Inbound call"
    DeskMode.NO_SHIFT -> "No shift"
    DeskMode.NOT_STARTED -> "Your shift"
    DeskMode.READY -> "Ready"
    DeskMode.BREAK -> "Break"
    DeskMode.FILL -> "Fill work"
    DeskMode.QUEUE_EMPTY -> "Queue empty"
    DeskMode.SHIFT_ENDED -> "Shift ended"
    else -> " "
}

private fun stateHeadline(st: DeskUi): String {
    val shift = st.shift
    return when (st.mode) {
        DeskMode.LOADING -> "One moment."
        DeskMode.NO_SHIFT -> "No shift is open for you now."
        DeskMode.NOT_STARTED ->
            "Your shift runs ${deskClock(shift?.str("starts_at"))} to ${deskClock(shift?.str("ends_at"))}."
        DeskMode.READY -> "Press Next for your first call."
        // The lunch flag only changes the wording. Both branches format the same breakUntil time.
        DeskMode.BREAK -> if (st.lunch) "Lunch until ${deskClock(st.breakUntil)}." else "Break until ${deskClock(st.breakUntil)}."
        DeskMode.FILL -> st.fill?.str("title") ?: "A short piece of fill work."
        DeskMode.QUEUE_EMPTY -> "Nothing to call right now."
        DeskMode.SHIFT_ENDED -> "Thank you. That is the shift done."
        else -> ""
    }
}

private fun stateDetail(st: DeskUi): String = when (st.mode) {
    DeskMode.LOADING -> " "
    DeskMode.NO_SHIFT -> st.message ?: "Your next shift is in the day plan."
    DeskMode.NOT_STARTED -> "Press Start when you are ready. The day plan shows your appointments and breaks."
    DeskMode.READY -> "Next always serves the call that matters most now. There is nothing to sort or pick."
    DeskMode.BREAK -> "Step away from the screen. Next brings you back when the break is over."
    // The present pieces are joined with a space. Detail "Tidy notes" with cap_minutes 15 gives
    // "Tidy notes About 15 minutes, then press Next.". With neither field, the text is empty.
    DeskMode.FILL -> listOfNotNull(
        st.fill?.str("detail"),
        st.fill?.int("cap_minutes")?.let { "About $it minutes, then press Next." },
    ).joinToString(" ")
    DeskMode.QUEUE_EMPTY -> st.message ?: "Press Next in a few minutes, or end the shift if the day is done (you are paid for the time)."
    // At the end of a shift, the bar's progress line is shown again here as the detail, if there
    // is one.
    DeskMode.SHIFT_ENDED -> st.progressLine ?: "See you next time."
    else -> ""
}

@Composable
private fun CardTrip(card: JsonObject) {
    val t = LocalVType.current
    // A missing trip_ref leaves the eyebrow reading "The trip · " with nothing after the dot.
    Eyebrow("The trip · ${str(card, "trip_ref").orEmpty()}")
    Spacer(Modifier.height(6.dp))
    // Stops are joined with arrows, so ["A", "B", "C"] shows "A → B → C". An empty list shows
    // "Route to confirm".
    val route = strs(card, "route").joinToString(" → ").ifEmpty { "Route to confirm" }
    BasicText(route, maxLines = 1, overflow = TextOverflow.Ellipsis,
        style = t.serif(20.sp))
    // The date, passenger and category facts are optional, and any that are missing are dropped
    // from the line.
    val facts = listOfNotNull(
        strs(card, "dates").joinToString(", ").takeIf { it.isNotEmpty() },
        int_(card, "pax")?.let { "$it passengers" },
        str(card, "category"),
    )
    BasicText(facts.joinToString(" · ").ifEmpty { " " }, maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = t.sans(13.sp, V.t2, lineHeight = 1.3f))
    Spacer(Modifier.height(6.dp))
    // Up to three options, one line each.
    val options = arr(card, "options").filterIsInstance<JsonObject>().take(3)
    Column(Modifier.height(66.dp)) {
        options.forEach { o ->
            val price = str(o, "total_line")
                ?: num(o, "all_in_price")?.let {
                    "${(str(o, "currency") ?: "")} ${it.thousands()}".trim() + " all in"
                } ?: "price to come"
            FitLine(
                "${str(o, "letter") ?: "·"}  " +
                    (str(o, "aircraft_type") ?: str(o, "category") ?: "Aircraft") + " · " + price,
                t.sans(13.sp, V.t1, lineHeight = 1.3f), 10f,
            )
        }
        if (options.isEmpty())
            BasicText("No options sent yet.",
                style = t.sans(13.sp, V.t3, lineHeight = 1.3f))
    }
    // A call-back note wins and is shown in the main colour. Otherwise the client's last message
    // is quoted in the muted colour, and with neither a blank line is kept.
    val note = str(card, "call_back_note")
        ?: str(card, "last_client_message")?.let { "They said: “$it”" } ?: " "
    val noteC = if (str(card, "call_back_note") != null) V.t1 else V.t3
    BasicText(note, maxLines = 2, overflow = TextOverflow.Ellipsis,
        style = t.sans(12.sp, noteC, lineHeight = 1.3f))
}

// Rounds to a whole number and groups its digits in threes with commas.
private fun Double.thousands(): String {
    // rint rounds halves to the even neighbour, so 2.5 becomes "2" and 3.5 becomes "4" before
    // grouping.
    val whole = java.lang.Math.rint(this).toLong().toString()
    // Reversing lets chunked(3) group from the right. For example, "1234567" reversed is
    // "7654321", which chunks to 765/432/1, joins to "765,432,1" and reverses to "1,234,567".
    return whole.reversed().chunked(3).joinToString(",").reversed()
}

// Goal card: inbound mode with an inbound message defers to InboundGoal;
// otherwise the card's goal line plus at most two "good handling" hints.
@Composable
private fun GoalBlock(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val card: JsonObject? = st.card
    // Only INBOUND mode with an inbound object takes this path. A CARD that happens to have an
    // inbound call still shows the card's goal.
    if (st.mode == DeskMode.INBOUND && st.inbound != null) {
        InboundGoal(engine, st, st.inbound)
        return
    }
    Column {
        Eyebrow("What to achieve")
        Spacer(Modifier.height(6.dp))
        BasicText(
            card?.str("goal_line") ?: " ",
            style = t.sans(15.sp, V.T1, FontWeight.Medium, 1.3f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // At most two hints are drawn, each cut to one line, so the slot height holds however many
        // the card sends.
        card?.strs("good_handling")?.take(2)?.forEach {
            BasicText(
                "\u00b7 $it",
                style = t.sans(12.sp, V.T2, lineHeight = 1.3f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun CallBlock(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // The Call pill is enabled only in CARD mode and only while the desk is not busy.
    val card = st.mode == DeskMode.CARD
    val ph = shownPhone(st.phone, st.line)
    val line = st.line
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(132.dp).probe("desk-call-button")) {
            // Phone state is checked before the call phase. A ringing phone shows Answer even when
            // the phase is IDLE, and an in-call or connecting phone shows Hang up. Only after that
            // does callPhase choose between Call, the disabled "Call ended" and Hang up.
            when {
                ph is PhoneState.Ringing -> Pill("Answer", false, primary = true) { engine.phoneAnswer() }
                ph is PhoneState.InCall || ph == PhoneState.Connecting ->
                    Pill("Hang up", true, !st.busy) { scope.launch { engine.hangUp() } }
                st.callPhase == CallPhase.IDLE ->
                    Pill("Call", false, card && !st.busy, true) { scope.launch { engine.call() } }
                st.callPhase == CallPhase.WRAP_UP -> Pill("Call ended", false, false) {}
                else -> Pill("Hang up", true, !st.busy) { scope.launch { engine.hangUp() } }
            }
        }
        Spacer(Modifier.width(12.dp))
        Box(
            Modifier.weight(1f).height(40.dp).probe("desk-call-controls"),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Only a ringing or in-call phone gets keys. Every other phone state falls to the
            // single text line below.
            when (ph) {
                is PhoneState.Ringing -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CallKey("Decline") { engine.phoneDecline() }
                    Spacer(Modifier.width(8.dp))
                    // The audio-switch key is disabled while line.moving, which stops a second
                    // switch from starting before the first has finished.
                    if (line.canSwitch) {
                        CallKey(line.switchLabel, !line.moving) { scope.launch { engine.switchAudio() } }
                        Spacer(Modifier.width(8.dp))
                    }
                    BasicText(
                        phoneLine(ph),
                        Modifier.weight(1f),
                        style = t.sans(12.sp, V.t2, lineHeight = 1.3f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                is PhoneState.InCall -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Connect is both enabled and strong only until the phone reports connected.
                    // After that it reads "Connected" and is drawn at reduced opacity.
                    CallKey(if (ph.connected) "Connected" else "Connect", !ph.connected, !ph.connected) {
                        engine.phoneConnect()
                    }
                    Spacer(Modifier.width(6.dp))
                    CallKey(if (ph.muted) "Unmute" else "Mute") { engine.phoneMute(!ph.muted) }
                    Spacer(Modifier.width(6.dp))
                    // A line that can switch audio shows the switch key. Otherwise the route key
                    // shows the current route's label and calls phoneRoute.
                    if (line.canSwitch) {
                        CallKey(line.switchLabel, !line.moving) { scope.launch { engine.switchAudio() } }
                    } else {
                        CallKey(ph.route.label) { engine.phoneRoute() }
                    }
                }
                else -> {
                    // The first matching branch wins. For example, in IDLE with the phone
                    // Connecting, the first branch shows phoneLine. In IDLE with the phone Ready
                    // and a phoneNote, the note shows. A desk without a card shows the audio line
                    // if there is one.
                    val line1 = when {
                        st.callPhase == CallPhase.IDLE && ph != PhoneState.SignedOut && ph != PhoneState.Ready -> phoneLine(ph)
                        st.callPhase == CallPhase.IDLE && st.phoneNote != null -> st.phoneNote
                        // The !! relies on the audioLine(line) != null test in the same condition,
                        // which calls audioLine a second time with the same line.
                        !line.isHandset && st.callPhase == CallPhase.IDLE && st.card == null && audioLine(line) != null ->
                            audioLine(line)!!
                        // The card's opening line is prefixed with "Open with: ". Without one, a
                        // Ready phone shows its phone line and anything else a blank.
                        st.callPhase == CallPhase.IDLE ->
                            st.card?.str("opening_line")?.let { "Open with: $it" }
                                ?: (if (ph == PhoneState.Ready) phoneLine(ph) else " ")
                        // The wording depends on whether the engine has a phone object, which
                        // decides whether the desk line or the agent's own phone is named.
                        st.inbound != null && st.callPhase == CallPhase.DIALLING ->
                            if (engine.phone != null) "An inbound call is ringing your desk line. Answer it."
                            else "An inbound call is ringing your phone. Answer it."
                        st.inbound != null && st.callPhase == CallPhase.IN_CALL ->
                            st.inbound.str("opening_line")?.let { "Open with: $it" }
                                ?: "On the line. The caller heard that calls are recorded."
                        st.inbound != null ->
                            if (st.inbound.str("state") == "taken_by_colleague") "A colleague answered this call."
                            else "The inbound call has ended."
                        // When paired, the audio value "handset" names the phone, and any other
                        // value names the headset.
                        st.callPhase == CallPhase.DIALLING && line.paired ->
                            if (line.audio == "handset") "Your phone rings first. Answer it there or here, and we connect the client."
                            else "Your headset rings first. Answer it, and we connect the client."
                        st.callPhase == CallPhase.DIALLING ->
                            if (engine.phone != null) "Your desk line rings here first. Answer it, and we connect the client."
                            else "Your phone rings first. Answer it, and we connect the client."
                        st.callPhase == CallPhase.IN_CALL -> "Connected. The call is recorded, as the opening line says."
                        else -> st.call?.str("outcome")?.replace('_', ' ')?.let { "Line result: $it." }
                            ?: "The call has ended."
                    }
                    BasicText(
                        line1,
                        style = t.sans(12.sp, V.t2, lineHeight = 1.3f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

// Pill-shaped call button with a single-line label and a click handler.
@Composable
private fun CallKey(label: String, enabled: Boolean = true, strong: Boolean = false, onClick: () -> Unit) {
    val t = LocalVType.current
    // The key has a fixed 68x34 size, and the label is clipped rather than wrapped. A disabled key
    // drops to 0.4 alpha and ignores clicks. A strong key is filled with the voice colour and has
    // no border. The test tag is built from tagSlug of the label.
    Box(
        Modifier
            .testTag("rentafen-callkey-${tagSlug(label)}")
            .width(68.dp)
            .height(34.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
            .clip(RoundedCornerShape(V.rPill))
            .background(if (strong) V.voice else Color.Transparent)
            .border(1.dp, if (strong) Color.Transparent else V.line2, RoundedCornerShape(V.rPill))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            style = t.sans(
                12.sp,
                if (strong) V.onVoice else V.t1,
                FontWeight.Medium,
                1.2f,
            ),
            maxLines = 1, overflow = TextOverflow.Clip
        )
    }
}

@Composable
private fun LivePanel() {
    val t = LocalVType.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(DeskSlots.live)
            .padding(vertical = 8.dp)
            .probe("desk-live"),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(V.rCard))
                .background(V.s1)
                .border(1.dp, V.line, RoundedCornerShape(V.rCard))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Eyebrow("Live")
        }
    }
}

// Confirmation row: crossfades between the confirm states of the current card.
// Only a card shown in CARD mode has a confirm state; otherwise "not_available".
@Composable
private fun ConfirmRow(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // The card counts only in CARD mode. Outside it, state falls to "not_available", which
    // crossfades to an empty spacer.
    val card = if (st.mode == DeskMode.CARD) st.card else null
    val state = card?.let { str(it, "confirm_state") } ?: "not_available"
    val confirm = card?.let { obj(it, "confirm") }
    // Pending countdown: nowMs is refreshed on a coarse 1 Hz tick, only while pending.
    val nowMs = remember { mutableStateOf(engine.now()) }
    // state is a plain val captured by this effect, so the loop condition never changes inside a
    // run. A change of state or confirmFetchedAt cancels the effect at its delay, and the
    // restarted effect exits at once unless the new state is still "pending".
    LaunchedEffect(state, st.confirmFetchedAt) {
        while (state == "pending") {
            nowMs.value = engine.now()
            delay(1000)
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(DeskSlots.confirm)
            .probe("desk-confirm"),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The MutableState is passed rather than its value, so the 1 Hz tick is read inside the
        // row content, where the countdown is drawn.
        Crossfade(
            targetState = state,
            animationSpec = motionTween(240),
            label = "desk-confirm",
        ) { s -> confirmRowContent(card, st, confirm, t, engine, scope, nowMs, s) }
    }
}

// Confirmation sheet, shown while st.confirmSheet is set.
@Composable
private fun ConfirmSheet(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Keep the last sheet alive for the exit animation.
    val last = remember { mutableStateOf<JsonObject?>(null) }
    // Whenever a sheet is present, it is copied into last during composition. When confirmSheet
    // turns null, last keeps the old object, so the fading copy still has content to draw.
    st.confirmSheet?.let { last.value = it }
    AnimatedVisibility(
        visible = st.confirmSheet != null,
        enter = fadeIn(animationSpec = motionTween(240)),
        exit = fadeOut(animationSpec = motionTween(240)),
    ) { confirmSheetContent(engine, last, t, st, scope) }
}

// This part of the desk screen's top-level functions draws the app-thread block: the question
// or status line, the thread's messages, and the reply field with its send button.
// How a team reply is labelled in the thread: the sender's name, else the team.
private fun teamReplyLabel(name: String?): String = name ?: "Rentafen team"

@Composable
private fun AppThreadBlock(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    // With no thread, the block returns without drawing. DeskBoard only composes this slot when
    // appThread is set.
    val th = st.appThread ?: return
    val scope = rememberCoroutineScope()
    val q = th.obj("question")

    Column(Modifier.fillMaxSize()) {
        Eyebrow(if (q != null) "Waiting in the app for the team" else "Their app thread")
        Spacer(Modifier.height(4.dp))
        // One line: the client's question if there is one, else how the reply will be signed.
        Box(Modifier.fillMaxWidth().height(20.dp)) {
            // The client's open question comes first. Otherwise the line shows how the reply is
            // signed, and with neither the 20.dp row stays empty.
            val line = q?.str("summary")?.let { "They asked: $it" }
                ?: th.str("signed_as")?.let { "Your reply shows as $it" }
            if (line != null) {
                BasicText(line, style = t.sans(12.sp, V.t2, lineHeight = 1.3f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        // Entries that are not JSON objects are dropped before counting and drawing.
        val lines = th.arr("lines").mapNotNull { it as? JsonObject }
        val scroll = rememberScrollState()
        // The effect is keyed on the message count, so each new message scrolls the 132.dp list to
        // its end, while edits that keep the count do not.
        LaunchedEffect(lines.size) { scroll.scrollTo(scroll.maxValue) }
        Column(
            Modifier.fillMaxWidth().height(132.dp)
                .clip(RoundedCornerShape(V.rCard)).background(V.s1)
                .border(1.dp, V.line, RoundedCornerShape(V.rCard))
                .verticalScroll(scroll).padding(horizontal = 12.dp, vertical = 8.dp)
                .probe("desk-thread-lines"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (lines.isEmpty()) {
                BasicText("No messages in the app yet.",
                    style = t.sans(12.sp, V.t3))
            }
            for (l in lines) {
                // Any other or missing sender is shown as rentafen.
                val who = when (l.str("from")) {
                    "client" -> "Client"
                    "team" -> teamReplyLabel(l.str("name"))
                    else -> "rentafen"
                }
                Column {
                    BasicText(who, maxLines = 1,
                        style = t.sans(11.sp, V.t3, FontWeight.Medium, 1.2f))
                    // Client messages use the main colour and everyone else the secondary one.
                    // Each message is cut at three lines.
                    BasicText(l.str("text") ?: "", maxLines = 3,
                        style = t.sans(13.sp, if (l.str("from") == "client") V.t1 else V.t2,
                            lineHeight = 1.35f), overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // can_reply must be exactly true, so a missing or null flag disables replies. Replies are
        // also blocked while a reply is sending.
        val canReply = th.bool("can_reply") == true && !st.replySending
        Box(
            Modifier.fillMaxWidth().height(56.dp)
                .clip(RoundedCornerShape(10.dp)).background(V.s2)
                .padding(horizontal = 12.dp, vertical = 6.dp).probe("desk-reply"),
        ) {
            if (st.reply.isEmpty()) {
                BasicText(th.str("reply_hint") ?: "Reply in their app thread", maxLines = 1,
                    style = t.sans(13.sp, V.t3), overflow = TextOverflow.Ellipsis)
            }
            // The field shows st.reply, and each edit goes to engine.setReply. What is displayed
            // is therefore whatever the engine's state holds after the round trip.
            BasicTextField(
                st.reply,
                onValueChange = { replyChanged(engine, it) },
                modifier = Modifier.fillMaxSize().semantics {
                    contentDescription = "Reply in their app thread" }, enabled = canReply,
                textStyle = t.sans(13.sp),
                maxLines = 2, cursorBrush = SolidColor(V.t1),
            )
        }
        Spacer(Modifier.height(6.dp))

        Row(
            Modifier.fillMaxWidth().height(40.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "Sending…" overrides any reply notice while a send is in flight. With neither, the
            // weighted box stays empty and keeps the send pill at the end of the row.
            Box(Modifier.weight(1f)) {
                (if (st.replySending) "Sending…" else st.replyNotice)?.let { note ->
                    BasicText(note, Modifier.a11yLive().probe("desk-reply-notice"),
                        maxLines = 2,
                        style = t.sans(12.sp, V.t2, lineHeight = 1.25f),
                        overflow = TextOverflow.Ellipsis)
                }
            }
            Box(Modifier.probe("desk-reply-send")) {
                // Sending needs the reply flag and a non-blank reply. The label comes from the
                // server's reply_label when it sends one.
                Pill(
                    th.str("reply_label") ?: "Send in the app",
                    primary = true, enabled = canReply && st.reply.isNotBlank(),
                ) { scope.launch { engine.sendReply() } }
            }
        }
    }
}

// ============================================================================
// Notes + outcome + call-back (card)
// ============================================================================

@Composable
private fun NotesBlock(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    // Notes and outcomes can be edited only on a card, and not while dialling or in a call. IDLE
    // and WRAP_UP both leave them enabled.
    val enabled = st.mode == DeskMode.CARD && st.callPhase != CallPhase.DIALLING && st.callPhase != CallPhase.IN_CALL
    Column(Modifier.fillMaxSize()) {
        Eyebrow("Outcome and notes")
        Spacer(Modifier.height(6.dp))
        // The FlowRow has a fixed 124.dp, so the outcome pills wrap inside a constant block.
        FlowRow(
            modifier = Modifier.fillMaxWidth().height(124.dp).probe("desk-outcomes"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            outcomeButtons(st, enabled, engine)
        }
        // Call-back picker: horizontally scrolling strip with a fade at the end
        Spacer(Modifier.height(6.dp))
        val cbScroll = rememberScrollState()
        Row(
            modifier = Modifier.fillMaxWidth().height(36.dp).scrollFadeEnd(cbScroll)
                .horizontalScroll(cbScroll).probe("desk-call-back"),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // Call-back times appear only for the call_back outcome. They are rebuilt from
            // engine.now() on each composition, and a pill is solid when its iso string equals
            // st.callBackAt. The Row itself is always drawn, so its 36.dp stays reserved.
            if (st.outcome == "call_back" && enabled) {
                callBackChoices(engine.now()).forEach { (label, iso) ->
                    Pill(label, solid = st.callBackAt == iso, enabled = true) { engine.setCallBack(iso) }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(10.dp))
                .background(V.s2).padding(horizontal = 12.dp).probe("desk-note"),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (st.note.isEmpty()) BasicText("Notes: what the client asked for (no numbers or emails)",
                style = t.sans(13.sp, V.t3), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // This field works like the reply field. Each edit goes through engine.setNote and
            // comes back as st.note, and the field is disabled under the same rule as the
            // outcomes.
            BasicTextField(
                value = st.note,
                onValueChange = { noteChanged(engine, it) },
                modifier = Modifier.fillMaxWidth().semantics { notesDescription(this) },
                enabled = enabled,
                textStyle = t.sans(13.sp),
                singleLine = true,
                cursorBrush = SolidColor(V.t1),
            )
        }
    }
}

// Row of desk controls: the next/start, break and end-shift pills, whose labels and
// enabled states depend on the desk mode. Each button launches its action on a scope
// remembered for the row.
@Composable
private fun NextRow(engine: DeskEngine, st: DeskUi) {
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(132.dp).probe("desk-next-button")) {
            // Each mode routes Next to its own suspend helper. Any mode not listed here gets a
            // disabled Next.
            when (st.mode) {
                DeskMode.CARD -> {
                    // On a card, Next needs an outcome, the desk not busy, and no call dialling or
                    // in progress.
                    val enabled = !st.busy && st.outcome != null &&
                        st.callPhase != CallPhase.DIALLING && st.callPhase != CallPhase.IN_CALL
                    Pill("Next", primary = true, enabled = enabled) { scope.launch { saveAndNext(engine) } }
                }
                DeskMode.INBOUND -> {
                    // For an inbound call, Next opens in WRAP_UP, or once an enquiry has been
                    // recorded while the call is not in progress. For example, a recorded enquiry
                    // during IDLE enables it.
                    val enabled = !st.busy && (st.callPhase == CallPhase.WRAP_UP ||
                        (st.inbound?.bool("enquiry_recorded") == true && st.callPhase != CallPhase.IN_CALL))
                    Pill("Next", primary = true, enabled = enabled) { scope.launch { finishInbound(engine) } }
                }
                DeskMode.NOT_STARTED -> Pill("Start", primary = true, enabled = !st.busy) {
                    scope.launch { startShift(engine) }
                }
                // Start applies only before the shift. The listed on-shift modes all fetch the
                // next entry.
                DeskMode.READY, DeskMode.BREAK, DeskMode.FILL, DeskMode.QUEUE_EMPTY ->
                    Pill("Next", primary = true, enabled = !st.busy) { scope.launch { nextEntry(engine) } }
                else -> Pill("Next", primary = true, enabled = false) {}
            }
        }
        Spacer(Modifier.weight(1f))
        // Break is disabled during a break, while End shift stays available in BREAK, as it does
        // in the other on-shift modes.
        val onShift = st.mode in setOf(DeskMode.READY, DeskMode.FILL, DeskMode.QUEUE_EMPTY, DeskMode.BREAK)
        Box(Modifier.probe("desk-break-button")) {
            Pill("Break", primary = false, enabled = onShift && st.mode != DeskMode.BREAK && !st.busy) {
                scope.launch { takeBreak(engine) }
            }
        }
        Box(Modifier.probe("desk-end-button")) {
            Pill("End shift", primary = false, enabled = onShift && !st.busy) {
                scope.launch { endShift(engine) }
            }
        }
    }
}

// The day plan sheet: a full-screen scrim holding the day's shift, appointments,
// breaks and upcoming shifts, with swap and done actions.
@Composable
private fun DayPlanSheet(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // A missing day plan becomes an empty object, so each section shows its empty wording and the
    // shape line shows "No shift today.".
    val day = st.day ?: JsonObject(emptyMap())
    Box(
        Modifier.fillMaxSize().background(V.scrim).scrimTaps { engine.closeDay() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(16.dp)
                .clip(RoundedCornerShape(V.rSheet)).background(V.s2)
                .clickable {}.padding(20.dp).probe("desk-day")
        ) {
            BasicText("Your day", Modifier.a11yHeading(), style = t.serif(24.sp))
            Spacer(Modifier.height(6.dp))
            BasicText(str(day, "shape") ?: "No shift today.", style = t.sans(14.sp, color = V.t2), maxLines = 3)

            run {
                Spacer(Modifier.height(12.dp)); Eyebrow("Appointments")
                val appts = arr(day, "appointments").mapNotNull { it as? JsonObject }
                if (appts.isEmpty()) BasicText("None booked.", style = t.sans(14.sp, color = V.t3))
                // At most six appointments are listed, each with its formatted time and label, or
                // "Call" if there is no label.
                appts.take(6).forEach { a ->
                    BasicText("${deskClock(str(a, "at"))}  ${str(a, "label") ?: "Call"}", style = t.sans(14.sp))
                }
            }
            run {
                Spacer(Modifier.height(10.dp)); Eyebrow("Breaks")
                val breaks = arr(day, "breaks").mapNotNull { it as? JsonObject }
                // Breaks are joined with two spaces on at most two lines. With none, the line
                // reads "Taken as you go.".
                BasicText(
                    breaks.joinToString("  ") { dayPlanSheetLabel(it) }
                        .ifEmpty { "Taken as you go." },
                    style = t.sans(14.sp),
                    maxLines = 2,
                )
            }
            run {
                Spacer(Modifier.height(10.dp)); Eyebrow("Coming up")
                val upcoming = arr(day, "upcoming").mapNotNull { it as? JsonObject }
                if (upcoming.isEmpty()) BasicText("No other shifts booked.", style = t.sans(14.sp, color = V.t3))
                // At most four upcoming shifts are shown. The day parsed from starts_at supplies
                // the short label and the target for a swap.
                upcoming.take(4).forEach { sh ->
                    val dd = Day.parse(str(sh, "starts_at"))
                    Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                        BasicText("${dd?.short ?: ""}  ${deskClock(str(sh, "starts_at"))}–${deskClock(str(sh, "ends_at"))}",
                            Modifier.weight(1f), style = t.sans(14.sp))
                        val sid = str(sh, "shift_id")
                        // A swap is offered only when the shift has an id and its start parsed
                        // into a Day.
                        if (sid != null && dd != null) {
                            Pill("Swap a day", primary = false, enabled = !st.busy,
                                onClick = { scope.launch { swapToNextDay(engine, sid, dd) } })
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Pill("Done", primary = true, onClick = { engine.closeDay() })
        }
    }
}

private fun dayPlanSheetLabel(b: JsonObject): CharSequence {
    // Whole hours print without decimals: 2.0 gives "2", while 1.5 gives "1.5". Missing hours
    // count as 0. Any paid_hours above zero marks the break Paid, so {hours: 1.5, paid_hours: 0}
    // gives "Unpaid 1.5 hours".
    val h = num(b, "hours") ?: 0.0
    val amt = if (kotlin.math.abs(h - kotlin.math.round(h)) < 1e-6) h.toLong().toString()
    else h.toString().trimEnd('0').trimEnd('.')
    return "${if ((num(b, "paid_hours") ?: 0.0) > 0.0) "Paid" else "Unpaid"} $amt hours"
}

// Inbound find section: three entry fields above a find pill and a status line.
@Composable
private fun InboundFind(engine: DeskEngine, st: DeskUi, ib: JsonObject) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Search is live only while the call is connected and no enquiry is recorded. A missing
    // finds_left counts as 3. Find also needs the first name, from and to fields filled.
    val connected = str(ib, "state") == "connected"
    val recorded = bool(ib, "enquiry_recorded") == true
    val live = connected && !recorded
    val left = int(ib, "finds_left") ?: 3
    val canFind = live && left > 0 && !st.busy &&
        st.inForm.first.isNotBlank() && st.inForm.from.isNotBlank() && st.inForm.to.isNotBlank()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The three entry fields share one row in equal thirds.
        Row(
            modifier = probe(Modifier.fillMaxWidth().height(40.dp), "desk-inbound-fields"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each field writes through setInboundField under its own key and is disabled once the
            // call is no longer live.
            InField("First name", st.inForm.first, enabled = live, modifier = Modifier.weight(1f),
                onChange = { engine.setInboundField("first", it) })
            InField("From", st.inForm.from, enabled = live, modifier = Modifier.weight(1f),
                onChange = { engine.setInboundField("from", it) })
            InField("To", st.inForm.to, enabled = live, modifier = Modifier.weight(1f),
                onChange = { engine.setInboundField("to", it) })
        }

        Spacer(Modifier.height(8.dp))

        // Find at a fixed width. The remaining count shares the row and
        // truncates with an ellipsis.
        Row(
            modifier = Modifier.fillMaxWidth().height(34.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = probe(Modifier.width(132.dp), "desk-inbound-find"),
                contentAlignment = Alignment.TopStart,
            ) {
                // After a miss, Find loses its primary look, which shifts emphasis to recording
                // the call as an enquiry.
                Pill("Find", primary = !st.inboundNotFound, enabled = canFind,
                    onClick = { scope.launch { findInboundTrip(engine) } })
            }
            Spacer(Modifier.width(12.dp))
            // For example, with 1 try left after a miss, this reads "No single trip. 1 try left,
            // or record it below.". A call that is not live shows a blank.
            val remaining = when {
                !live -> " "
                left <= 0 -> "No tries left. Take it as a new enquiry."
                st.inboundNotFound -> "No single trip. $left ${if (left == 1) "try" else "tries"} left, or record it below."
                else -> "$left ${if (left == 1) "try" else "tries"} left"
            }
            BasicText(
                text = remaining,
                modifier = Modifier.weight(1f),
                style = t.sans(12.sp, V.T3, lineHeight = 1.3f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun InboundGoal(
    engine: DeskEngine,
    st: DeskUi,
    ib: JsonObject,
) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    val recorded = ib.bool("enquiry_recorded") == true
    // The enquiry form only appears once no line matched and the call is connected or over.
    val enquiry =
        ib.str("matched") == "none" && (st.inboundNotFound || (ib.int("finds_left") ?: 3) <= 0) &&
            ib.str("state") in setOf("connected", "ended")
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // For example, matched "none" with finds_left 0 and state "ended" opens the form even
        // without a miss on record. A recorded enquiry keeps the "New enquiry" eyebrow after the
        // form is gone.
        Eyebrow(if (enquiry || recorded) "New enquiry" else "Open with")
        Spacer(Modifier.height(6.dp))
        BasicText(
            ib.str("opening_line") ?: " ",
            modifier = Modifier.fillMaxWidth().probe("desk-inbound-opening"),
            style = t.sans(14.sp, V.t1, FontWeight.Medium, 1.3f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        // A recorded enquiry outranks the form. Otherwise the caller's trip persona line shows.
        Crossfade(
            targetState = if (recorded) "recorded" else if (enquiry) "form" else "none",
            animationSpec = motionTween(240),
            label = "desk-inbound-enquiry",
        ) { v -> inboundGoalContent(t, ib, st, engine, scope, v) }
    }
}

// Single-line text input in a bordered, clipped box; the label shows as a
// placeholder while the value is empty.
@Composable
private fun InField(
    label: String, value: String, enabled: Boolean, modifier: Modifier,
    onChange: (String) -> Unit
) {
    val t = LocalVType.current
    // fillMaxSize fills whatever the caller's modifier allows, so the row's 40.dp height and the
    // weight or width decide the field's size. A disabled field is drawn at half opacity.
    Box(
        modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(V.s2)
            .border(1.dp, V.line, RoundedCornerShape(10.dp))
            .graphicsLayer { alpha = if (enabled) 1f else 0.5f }.padding(horizontal = 10.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (value.isEmpty()) BasicText(label, style = t.sans(13.sp, V.t3), overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The test tag and the content description both come from the label, so each field can be
        // found by its visible name.
        BasicTextField(value, onChange, enabled = enabled, singleLine = true,
            textStyle = t.sans(13.sp), cursorBrush = SolidColor(V.t1),
            modifier = Modifier.fillMaxWidth().testTag("rentafen-inbound-field-${tagSlug(label)}")
                .semantics { contentDescription = label })
    }
}

@Composable
private fun PairSheet(engine: DeskEngine, st: DeskUi) {
  val t = LocalVType.current
  val scope = rememberCoroutineScope()
  val line = st.line
                    // The scrim closes the sheet; the panel swallows the tap so it never reaches the scrim.
  Box(Modifier.fillMaxSize().background(V.scrim).scrimTaps { engine.closePair() },
    contentAlignment = Alignment.Center) {
    Column(Modifier.widthIn(max = 420.dp).fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(V.rSheet)).background(V.s2).clickable {}.padding(20.dp).probe("desk-pair-sheet"),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally) {
      BasicText("Your phone as the handset", modifier = Modifier.a11yHeading(), style = t.serif(24.sp))
      Spacer(Modifier.height(8.dp))
      // The text changes with pairing. The 80.dp box below keeps the sheet's height the same for
      // both texts.
      val intro = if (line.paired) "Your phone is paired. Calls ring it by default, and the details stay on this screen. The Headset key moves a call to this computer, mid-call too." else "Scan this with your phone's camera. It opens the Rentafen app as the handset for this desk. The code works once, for 30 minutes."
      BasicText(intro, modifier = Modifier.fillMaxWidth().height(80.dp).probe("desk-pair-words"), style = t.sans(14.sp, color = V.t2, lineHeight = 1.35f), maxLines = 4)
      Spacer(Modifier.height(8.dp))
                    // The QR code or the paired state, crossfaded in a fixed box.
      Box(Modifier.size(232.dp).probe("desk-pair-qr"), contentAlignment = Alignment.Center) {
        // The crossfade key is "paired", the pair link itself, or an empty string while no link
        // exists yet. A new link fades in a new code.
        val body = if (line.paired) "paired" else (line.pairLink ?: "")
        Crossfade(targetState = body, animationSpec = motionTween(240), label = "desk-pair-qr") { k ->
          pairSheetCrossfadeContent(t, st, k)
        }
      }
      Spacer(Modifier.height(16.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The unpair button is hidden at alpha 0 but keeps its place in the row, and it is
        // disabled too, because pEnabled also requires paired.
        Box(Modifier.graphicsLayer { pairSheetGraphicsLayer(line, this) }.probe("desk-pair-unpair"), contentAlignment = Alignment.TopStart) {
          val pEnabled = line.paired && !st.busy
          Pill("Unpair phone", false, pEnabled, onClick = { scope.launch { unpairPhone(engine) } })
        }
        Box(Modifier.probe("desk-pair-done"), contentAlignment = Alignment.TopStart) {
          Pill("Done", true, onClick = { engine.closePair() })
        }
      }
    }
  }
}

// The QR code of the pair link, the paired note, or the pending text, keyed by the crossfade.
@Composable
private fun pairSheetCrossfadeContent(t: VType, st: DeskUi, k: String) {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    when {
      k == "paired" -> BasicText("Paired", style = t.serif(22.sp))
      // The code is drawn at 232.dp to fill the fixed box it sits in.
      k.isNotEmpty() -> QrCode(k, 232.dp)
      // No link yet: an error, if there is one, replaces the pending text.
      else -> BasicText(st.error ?: "Making your code…", modifier = Modifier.a11yLive(),
        style = t.sans(13.sp, V.t3), maxLines = 3)
    }
  }
}

// Unpair is shown only for a paired phone; alpha 0 keeps its place in the row.
private fun pairSheetGraphicsLayer(line: LineUi, layer: GraphicsLayerScope) {
  layer.alpha = if (line.paired) 1f else 0f
}

/** Remove the phone handset. */
private suspend fun unpairPhone(engine: DeskEngine) {
  // Unpairing from the pair sheet and from the handset bar both call the same unpair function.
  unpair(engine)
}

/**
 * The handset board: a bar with the pairing line and Unpair, a status line
 * for errors, then the Who and Call slots.
 */
@Composable
private fun HandsetBoard(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The handset has its own bar and status line but reuses Slot and DeskSlots heights, so it
        // lines up with the desk board.
        Column(
            probe(Modifier.widthIn(max = DeskSlots.maxWidth).fillMaxSize(), "desk-handset"),
        ) {
            // Bar — title, pairing line and Unpair.
            Row(
                probe(
                    Modifier
                        .fillMaxWidth()
                        .height(DeskSlots.bar)
                        .padding(horizontal = 16.dp),
                    "desk-bar",
                ).drawBehindLine(false),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    BasicText(
                        "Rentafen desk · handset" + if (st.canary) " · canary" else "",
                        style = t.sans(15.sp, V.t1, FontWeight.SemiBold, 1.2f),
                        maxLines = 1,
                    )
                    // This names the desk the phone is paired with, or keeps a blank line when
                    // there is no agent name.
                    BasicText(
                        st.agentName?.let { "Paired with $it's desk" } ?: " ",
                        style = t.sans(12.sp, V.t3, lineHeight = 1.3f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Box(probe(Modifier, "desk-handset-unpair")) {
                    // Unpair is disabled while the engine is busy.
                    Pill("Unpair", false, !st.busy) { scope.launch { handsetUnpairBody(engine) } }
                }
            }
            Column(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
                // Status line — the current error, if any.
                Box(
                    probe(Modifier.fillMaxWidth().height(DeskSlots.status), "desk-status"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    st.error?.let {
                        BasicText(
                            it,
                            modifier = Modifier.a11yLive(),
                            style = t.sans(13.sp, V.signal),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Only the Who and Call slots appear on the handset. The notes, confirm and next
                // controls stay on the desk screen.
                Slot("desk-handset-who", DeskSlots.who) {
                    handsetWhoContent(st, t)
                }
                Slot("desk-call", DeskSlots.call, false) {
                    handsetCallContent(engine, st)
                }
            }
        }
    }
}

// Shows the opening placeholder until the desk is open, then the board that fits the line.
// The handset's Who slot: that this phone is the handset, and the state of the line.
@Composable
private fun handsetWhoContent(st: DeskUi, t: VType) {
    Column {
        Eyebrow("Your phone is the handset")
        Spacer(Modifier.height(6.dp))
        // Capped at two lines, so a long line or phone state cannot grow the slot.
        BasicText(
            handsetLine(st.line, st.phone),
            modifier = probe(Modifier.fillMaxWidth(), "desk-handset-line"),
            style = t.sans(14.sp, V.t1, lineHeight = 1.35f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun handsetCallContent(engine: DeskEngine, st: DeskUi) {
    // The handset uses the same CallBlock as the desk, so answer, mute and audio-switch behave the
    // same on both.
    CallBlock(engine, st)
}

private suspend fun handsetUnpairBody(engine: DeskEngine) {
    unpair(engine)
}

@Composable
private fun DeskInAppContent(engine: DeskEngine, t: VType, stState: State<DeskUi>, opening: Boolean) {
    val st by stState
    // Inside the app, the signed-out state shows only an opening placeholder and no link field,
    // unlike the standalone screen.
    if (opening) {
        Column(
            Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(24.dp)
                .probe("desk-opening")
        ) {
            Spacer(Modifier.height(48.dp))
            BasicText("Rentafen desk", Modifier.a11yHeading(), t.serif(30.sp))
            Spacer(Modifier.height(12.dp))
            BasicText("Opening your desk\u2026", style = t.sans(15.sp, V.t2))
        }
    } else if (st.line.isHandset) {
        HandsetBoard(engine, st)
    } else {
        DeskBoard(engine, st)
    }
}

private fun SemanticsPropertyReceiver.signInLinkSemantics() {
    contentDescription = "Sign-in link"
}

// Stores the pasted sign-in link without surrounding whitespace.
private fun onSignInLinkChange(linkState: MutableState<String>, it: String) {
    // The property delegate writes straight into the shared MutableState, so the text field
    // recomposes with the trimmed text.
    var link by linkState
    link = it.trim()
}

/**
 * These wrappers each forward to one block with the same arguments, which is what the Slot lambdas
 * in DeskBoard call.
 */
@Composable
private fun DeskBoardWhoYouAre(st: DeskUi) {
    WhoYouAre(st)
}

@Composable
private fun DeskBoardWhoTheyAre(st: DeskUi, engine: DeskEngine) {
    WhoTheyAre(st, engine)
}

@Composable
private fun DeskBoardTrip(engine: DeskEngine, st: DeskUi) {
    TripBlock(engine, st)
}

@Composable
private fun DeskBoardGoal(engine: DeskEngine, st: DeskUi) {
    GoalBlock(engine, st)
}

@Composable
private fun DeskBoardAppThread(engine: DeskEngine, st: DeskUi) {
    AppThreadBlock(engine, st)
}

@Composable
private fun DeskBoardCall(engine: DeskEngine, st: DeskUi) {
    CallBlock(engine, st)
}

@Composable
private fun DeskBoardNotes(engine: DeskEngine, st: DeskUi) {
    NotesBlock(engine, st)
}

// This excerpt of the desk screen file holds part of its private helpers: the
// content of the desk board's next row, the trip block for each mode, and the small
// lambdas used by the call keys. It uses these members declared elsewhere in the file:
//   NextRow(engine: DeskEngine, st: DeskUi)
//   CardTrip(card: JsonObject)
//   InboundTrip(engine: DeskEngine, st: DeskUi, ib: JsonObject)
//   Eyebrow(text: String)
//   stateEyebrow(m: DeskMode): String
//   stateHeadline(st: DeskUi): String
//   stateDetail(st: DeskUi): String

// Content of the desk board's slot that shows the next row.
@Composable private fun deskBoardNextRow(engine: DeskEngine, st: DeskUi) {
    // The next row fills its slot, with line = false given in DeskBoard.
    NextRow(engine, st)
}

// What the trip block shows for the given mode.
@Composable private fun tripBlockBody(t: VType, st: DeskUi, engine: DeskEngine, mode: DeskMode) {
    // mode comes from the crossfade, not st.mode, so each copy keeps its layout while fading,
    // though its text reads the live st. A CARD without a card draws nothing.
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        when (mode) {
            DeskMode.CARD -> st.card?.let { CardTrip(it) }
            DeskMode.INBOUND -> st.inbound?.let { InboundTrip(engine, st, it) }
            else -> {
                Eyebrow(stateEyebrow(mode))
                Spacer(Modifier.height(8.dp))
                BasicText(
                    stateHeadline(st),
                    style = t.serif(22.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                BasicText(
                    stateDetail(st),
                    style = t.sans(14.sp, V.t2),
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// A disabled call key is drawn at half opacity.
private fun callKeyAlpha(enabled: Boolean) = Modifier.graphicsLayer { alpha = if (enabled) 1.0f else 0.5f }

private fun Modifier.callKeyLabel(label: String): Modifier = semantics { contentDescription = label }

// Content of the confirmation row for the confirm state `s`.
@Composable
private fun confirmRowContent(
    card: JsonObject?,
    st: DeskUi,
    confirm: JsonObject?,
    t: VType,
    engine: DeskEngine,
    scope: CoroutineScope,
    nowMs: MutableState<Long>,
    s: String,
) {
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        when (s) {
            "available" -> {
                // Letters come from up to three option objects that have one. With no pick from
                // the agent, the first letter counts as chosen, so options A, B and C with
                // confirmOption null highlight A and show "Confirm option A".
                val letters = card?.let { arr(it, "options") }.orEmpty()
                    .mapNotNull { (it as? JsonObject)?.let { o -> str(o, "letter") } }.take(3)
                val effective = st.confirmOption ?: letters.firstOrNull()
                letters.forEach { l ->
                    Box(probe(Modifier, "desk-confirm-option-$l")) {
                        Pill(l, effective == l, !st.busy, onClick = { engine.pickConfirmOption(l) })
                    }
                }
                Spacer(Modifier.weight(1f))
                Box(probe(Modifier.widthIn(min = 128.dp), "desk-confirm-button"), contentAlignment = Alignment.CenterEnd) {
                    Pill(
                        if (effective != null) "Confirm option $effective" else "Confirm",
                        true, effective != null && !st.busy,
                    ) {
                        scope.launch { engine.openConfirm() }
                    }
                }
            }
            "refused" -> {
                // A refusal shows a disabled Confirm next to the server's reason, or a blank line
                // when there is none.
                Pill("Confirm", false, false) {}
                BasicText(confirm?.let { str(it, "refusal") } ?: " ", Modifier.weight(1f),
                    t.sans(12.sp, V.t2, lineHeight = 1.3f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            "pending" -> {
                val optionLetter = confirm?.let { str(it, "option_letter") } ?: ""
                // Counts down the seconds left to undo, shown as m:ss.
                val left = confirmSecondsLeft(card, st.confirmFetchedAt, nowMs.value)
                // Minutes are left unpadded and seconds padded to two digits, so 75 seconds shows
                // "1:15" and 5 seconds shows "0:05".
                val clock = "${left / 60}:${(left % 60).toString().padStart(2, '0')}"
                // Once left reaches zero or less, the line reports the hand-over instead of a
                // countdown, while the Undo pill stays in place.
                val line = if (left > 0) "Option $optionLetter confirmed. Undo for $clock." else "Option $optionLetter confirmed. Handing over now."
                BasicText(
                    line,
                    probe(Modifier.weight(1f), "desk-confirm-countdown"),
                    t.sans(13.sp, V.t1, lineHeight = 1.3f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Box(probe(Modifier, "desk-confirm-undo")) {
                    Pill("Undo", false, !st.busy) { scope.launch { engine.undoConfirm() } }
                }
            }
            "confirmed" -> {
                // After confirmation, the same undoConfirm call sits behind a label for a client
                // who changes their mind.
                val optionLetter = confirm?.let { str(it, "option_letter") } ?: ""
                BasicText("Option $optionLetter confirmed. The system takes it from here.", Modifier.weight(1f),
                    t.sans(13.sp, V.t1, lineHeight = 1.3f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Box(probe(Modifier, "desk-confirm-undo")) {
                    Pill("Client changed their mind", false, !st.busy) { scope.launch { engine.undoConfirm() } }
                }
            }
            else -> Spacer(Modifier.weight(1f))
        }
    }
}

// Small helpers for the desk screen: accessibility text, reply and note handlers, the outcome
// buttons, the day-plan line formatter, and the launcher for an inbound trip.

private fun replyDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Reply in the app"
}

private fun replyChanged(engine: DeskEngine, text: String) { engine.setReply(text) }

private fun notesDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Notes"
}

private fun noteChanged(engine: DeskEngine, text: String) { engine.setNote(text) }

@Composable
private fun FlowRowScope.outcomeButtons(st: DeskUi, enabled: Boolean, engine: DeskEngine) {
    // Each entry is a code and label pair. A pill is selected when st.outcome equals its code, and
    // a tap picks that code.
    DESK_OUTCOME_LABELS.forEach { (code, label) ->
        Pill(label, st.outcome == code, enabled) { engine.pickOutcome(code) }
    }
}

private fun dayPlanLine(line: JsonObject): String {
    val at = deskClock(str(line, "at"))
    val minutes = int(line, "minutes") ?: 10
    return "$at ${minutes}m"
}

/**
 * This extension launches pickInboundTrip on the receiver scope for the chosen trip reference.
 */
private fun CoroutineScope.inboundTripRef(engine: DeskEngine, ref: String) { launch { pickInboundTrip(engine, ref) } }

@Composable
private fun InboundTrip(engine: DeskEngine, st: DeskUi, ib: JsonObject) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()

    val matched = str(ib, "matched")
    val state = str(ib, "state")
    // Which stage of the inbound call the panel shows.
    val view = when {
        state == "taken_by_colleague" -> "taken"
        state == "ringing" -> "ringing"
        matched == "several" -> "several"
        matched == "none" -> "unmatched"
        else -> "ended"
    }

    // This crossfade uses the default animation spec, not motionTween(240). The lambda parameter
    // shadows the outer view.
    Crossfade(targetState = view) { view ->
        Column(Modifier.fillMaxSize()) {
            Eyebrow("Inbound call")
            Spacer(Modifier.height(6.dp))

            val headline = when (view) {
                "unmatched" -> "Who is calling, and where to?"
                "taken" -> "A colleague took this call."
                "ringing" -> when (str(ib, "matched")) {
                    "one" -> "Their trip opens as you answer."
                    "several" -> "A client with several trips."
                    else -> "A number we do not have."
                }
                "several" -> "Which trip is it about?"
                else -> "The call has ended."
            }
            BasicText(
                headline,
                style = t.serif(18.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))

            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Trip choices accept taps only while the call is connected and the desk is not
                // busy.
                when (view) {
                    "several" -> InboundChoices(ib, enabled = (!st.busy && str(ib, "state") == "connected")) { ref ->
                        scope.inboundTripRef(engine, ref)
                    }

                    "unmatched" -> InboundFind(engine, st, ib)

                    // Ringing, taken, ended: nothing to type.
                    else -> {
                        // A recorded enquiry changes the ended wording. Ringing and taken each
                        // have their own note.
                        val note = when {
                            view == "ringing" -> "Answer on the desk line. The caller has heard that calls are recorded."
                            view == "taken" -> "Nothing to do here. Press Next when it clears."
                            bool(ib, "enquiry_recorded") == true -> "Recorded as a new enquiry. The team replies by email."
                            else -> "Press Next to carry on."
                        }
                        BasicText(
                            note,
                            style = t.sans(14.sp, V.T2),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3,
                        )
                    }
                }
            }
        }
    }
}

private fun Modifier.jvAlphaBtn(enabled: Boolean) =
    graphicsLayer { alpha = if (enabled) 1f else 0.5f }

private fun Modifier.semantics(label: String) = semantics { contentDescription = label }

@Composable
private fun InboundChoices(
    ib: JsonObject,
    enabled: Boolean,
    onPick: (tripRef: String) -> Unit,
) {
    val t = LocalVType.current
    // A missing or non-array choices field gives an empty list. Non-object entries are dropped.
    val choices = (ib["choices"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
    // The server's "phrase" wins; the fixed wording shows only when it is absent.
    // Each choice becomes a tappable chip; tapping hands its trip_ref to onPick.

    val choiceChip: @Composable (c: JsonObject, m: Modifier) -> Unit = { c, m ->
        val label = str(c, "label") ?: "A trip"
        Box(
            modifier = m
                .fillMaxSize()
                .clip(RoundedCornerShape(V.rPill))
                .border(1.dp, V.line2, RoundedCornerShape(V.rPill))
                .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
                .clickable(enabled = enabled) {
                    // A chip without a trip_ref does nothing when tapped.
                    str(c, "trip_ref")?.let(onPick)
                }
                .testTag("rentafen-inbound-choice-" + tagSlug(label))
                .semantics { contentDescription = label }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            BasicText(
                label,
                style = t.sans(12.sp, V.t1, FontWeight.Medium, lineHeight = 1.2f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (c in choices) {
            // Each chip has equal weight, so two choices split the row in halves and three in
            // thirds.
            choiceChip(c, Modifier.weight(1f).height(34.dp))
        }
    }
}

/**
 * The date, return and pax helpers write the enquiry form's fields into the engine under fixed
 * keys.
 */
private fun inboundGoalDate(engine: DeskEngine, it: String) {
    engine.setInboundField("date", it)
}

private fun inboundGoalReturn(engine: DeskEngine, it: String) {
    engine.setInboundField("return", it)
}

private fun inboundGoalPax(engine: DeskEngine, it: String) {
    engine.setInboundField("pax", it)
}

// One stage of the inbound goal: the enquiry form, the recorded notice, or the caller's trip persona.
@Composable
private fun inboundGoalContent(type: VType, ib: JsonObject, st: DeskUi, engine: DeskEngine, scope: CoroutineScope, v: String) {
    Box(modifier = Modifier.fillMaxWidth().height(40.dp).probe("desk-inbound-enquiry"),
        contentAlignment = Alignment.CenterStart) {
        when (v) {
            "form" -> {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The form stays editable after the call ends, unlike the find fields, which
                    // need the call connected.
                    val live = ib.str("state") == "connected" || ib.str("state") == "ended"
                    InField("Date YYYY-MM-DD", st.inForm.date, live,
                        Modifier.weight(1f), remember(engine) { { s: String -> inboundGoalDate(engine, s) } })
                    InField("Return", st.inForm.returnDate, live,
                        Modifier.weight(1f), remember(engine) { { s: String -> inboundGoalReturn(engine, s) } })
                    InField("Pax", st.inForm.pax, live,
                        Modifier.width(52.dp), remember(engine) { { s: String -> inboundGoalPax(engine, s) } })
                    Box(modifier = Modifier.probe("desk-inbound-record")) {
                        // Record checks the first name, from and to values typed in the find row,
                        // not the date, return or pax fields here.
                        Pill("Record", true,
                            live && !st.busy && st.inForm.first.isNotBlank() && st.inForm.from.isNotBlank() && st.inForm.to.isNotBlank(),
                            onClick = remember(scope, engine) { { scope.launch { recordInboundGoal(engine) } } })
                    }
                }
            }
            "recorded" -> BasicText("Recorded. The team replies by email; you never take an email or a number.",
                style = type.sans(13.sp, V.t2, lineHeight = 1.3f), overflow = TextOverflow.Ellipsis,
                maxLines = 2)
            else -> {
                val persona = ib.str("trip_persona")
                BasicText(if (persona != null) "Their trip persona is $persona. You are a colleague if your voice differs." else " ",
                    style = type.sans(12.sp, V.t3, lineHeight = 1.3f), overflow = TextOverflow.Ellipsis,
                    maxLines = 2)
            }
        }
    }
}

// Animated content of the confirmation sheet: scrim, offer summary, refusal line and the two pills.
@Composable private fun AnimatedVisibilityScope.confirmSheetContent(engine: DeskEngine, last: MutableState<JsonObject?>, t: VType, st: DeskUi, scope: CoroutineScope) {
        // With no sheet ever opened, last is null and nothing is drawn.
        val s = last.value ?: return
        Box(
            modifier = Modifier.fillMaxSize().background(V.scrim).scrimTaps {
                engine.closeConfirm()
            },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = probe(
                    Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(16.dp)
                        .clip(RoundedCornerShape(V.rSheet)).background(V.s2)
                        .clickable {}
                        .padding(20.dp),
                    "desk-confirm-sheet",
                ),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BasicText(
                    "Confirm option ${str(s, "option_letter") ?: ""}",
                    modifier = Modifier.a11yHeading(),
                    style = t.serif(24.sp),
                )
                Spacer(Modifier.height(6.dp))
                // Missing facts are dropped. One passenger reads "1 passenger" and any other count
                // uses the plural.
                val facts = listOfNotNull(
                    str(s, "aircraft_type") ?: str(s, "category"),
                    strs(s, "route").joinToString(" → ").ifEmpty { null },
                    strs(s, "dates").joinToString(", ").ifEmpty { null },
                    int_(s, "pax")?.let { if (it == 1) "1 passenger" else "$it passengers" },
                )
                BasicText(
                    facts.joinToString(" · "),
                    style = t.sans(14.sp, V.t2, lineHeight = 1.3f),
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                Spacer(Modifier.height(12.dp))
                // Without total_line, a currency "EUR" and 12345.6 give "All in: EUR 12,346". With
                // neither value, trim leaves "All in:".
                val total = str(s, "total_line") ?: run {
                    val cur = str(s, "currency") ?: ""
                    val amt = num(s, "all_in_price")?.let { it.thousands() } ?: ""
                    "All in: $cur $amt".trim()
                }
                BasicText(
                    total,
                    modifier = probe(Modifier, "desk-confirm-total"),
                    style = t.sans(16.sp, V.t1, FontWeight.Medium, lineHeight = 1.3f),
                )
                Spacer(Modifier.height(12.dp))
                Eyebrow("If they ask how payment works")
                Spacer(Modifier.height(4.dp))
                BasicText(
                    str(s, "talking_point") ?: " ",
                    style = t.sans(13.sp, V.t2, lineHeight = 1.35f),
                )
                Spacer(Modifier.height(8.dp))
                Eyebrow("Why the fee upfront")
                Spacer(Modifier.height(4.dp))
                BasicText(
                    str(s, "why_upfront") ?: " ",
                    style = t.sans(13.sp, V.t2, lineHeight = 1.35f),
                )
                Spacer(Modifier.height(8.dp))
                BasicText(
                    str(s, "fee_pushback") ?: " ",
                    style = t.sans(13.sp, V.t2, lineHeight = 1.35f),
                )
                BasicText(
                    str(s, "beyond_screen") ?: " ",
                    style = t.sans(12.sp, V.t3, lineHeight = 1.35f),
                )
                Spacer(Modifier.height(12.dp))
                // Fixed-height slot for the refusal or error line.
                Box(
                    modifier = probe(Modifier.fillMaxWidth().height(22.dp), "desk-confirm-refusal"),
                ) {
                    // The sheet's own refusal wins over a general engine error in this
                    // fixed-height line.
                    val refusal = str(s, "refusal") ?: st.error
                    if (refusal != null) {
                        BasicText(
                            refusal,
                            modifier = Modifier.a11yLive(),
                            style = t.sans(13.sp, V.signal),
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Pill("Not yet", primary = false, onClick = { engine.closeConfirm() })
                    Box(modifier = probe(Modifier, "desk-confirm-commit")) {
                        // A refusal on the sheet disables Confirm, even though it stays visible
                        // next to "Not yet".
                        Pill("Confirm", primary = true,
                            enabled = str(s, "refusal") == null && !st.busy,
                            onClick = { scope.launch { engine.commitConfirm() } },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // A sheet without undo_minutes states 10 minutes.
                BasicText(
                    "You can undo for ${int_(s, "undo_minutes") ?: 10} minutes. Then the system takes over; you never send invoices, links or contracts.",
                    style = t.sans(12.sp, V.t3, lineHeight = 1.3f),
                )
            }
        }
}
