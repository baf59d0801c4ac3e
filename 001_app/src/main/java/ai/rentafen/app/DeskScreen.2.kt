package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The desk. Talk-shaped and marginalia-safe.
 *
 * One screen with two naturally different states, so the layout is described once and
 * recomposed against an immutable [DeskUi]. The hierarchy, top to bottom:
 *
 *  - **Header** — mark, the `oikos · {oikosId}` mono micro, and the live-line badge: a "Live"
 *    line when [DeskUi.reachedAgent], else an "Off the line" line. The signal-red `Gate` mark is
 *    the active slate's color.
 *  - **Response region** — fills the space between the header and the composer. A DIARY list
 *    (month rules over date-natural left notes, traversed with Talkback's SEMANTICS heading/list
 *    navigation) when the diary opened; otherwise the serif response, the invite, or the signal
 *    error — never several at once.
 *  - **Composer** — `› ask the desk…` prompt over a hairline; Return/Send submits; disabled
 *    while a step is in flight. BELOW the response, so it is reachable on a landscape phone.
 *  - **Isolation footer** — shield mark, the whole-sentence isolation line, and the working
 *    breakglass affordance that clears the fake session and cookie store.
 *
 * Accessibility: the response/diary is one labelled landmark, the error a `LiveRegion`;
 * the live badge is a labelled status; every pill is a 48dp `Role.Button` with an `OnClick`
 * action and a state description; the input announces "Ask the desk" and the caret-budget
 * counter; the stepped gate bar and each status dot have readable text equivalents.
 */
@Composable
internal fun DeskSurface(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // A held verdict STARVES the body — the body early-returns the HeldView and does not
    // draw the stepped gate bar. This is the zero-risk floor: there is no line to spend and
    // the response must never be read.
    val held = st.held
    // A held verdict replaces the whole desk, so no gate bar, header, response or composer is
    // composed. The breakglass lambda is remembered on scope and engine so the held view gets the
    // same instance across recompositions.
    if (held != null) {
        HeldSurface(held = held, openedOikos = st.oikosId, onBreakglass = remember(scope, engine) { { scope.launch { engine.onBreakglass(false) } } })
        return
    }
    val steps = st.gateSteps
    // With no gate plan the value passed in is -1 rather than a step count, so that case stays
    // distinct from a plan with zero steps remaining.
    val remaining = interpolatedInt(if (steps == null) -1f else remainingSteps(steps, st.completedSteps).toFloat())
    // SideEffect runs after each committed composition, so the probe always reports the value of
    // the frame just drawn.
    SideEffect { engine.probe("engine-steps-remaining", remaining.toString()) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 18.dp)
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        // The same stepped gate bar the held view draws, carrying the real completed tick count.
        val plan = steps
        // The gate bar is drawn only when a plan exists, and it sits above the header.
        if (plan != null) GateBar(steps = plan, completedSteps = st.completedSteps)
        DeskHeader(reachedAgent = st.reachedAgent, oikosId = st.oikosId, line = linePresence(steps, st.completedSteps))
        Spacer(Modifier.height(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            DeskResponse(
                oikosId = st.oikosId,
                epoch = st.deutero,
                conversation = st.conversation,
                error = st.error,
                pendingUserAsk = if (st.streaming) st.pendingUserAsk else "",
                streamingReply = if (st.streaming) st.streamingReply else "",
            )
        }
        val composer = probe(Modifier.fillMaxWidth(), "desk-composer")
        Column(modifier = composer) {
            DeskComposer(
                text = st.draft,
                busy = st.busy,
                onChange = { engine.onDraftChange(it) },
                onSubmit = { scope.launch { engine.submit() } },
            )
            Spacer(Modifier.height(8.dp))
            // Input typed into the composer is cut to MAX_ASK, so through that path the first
            // number never exceeds the second.
            Text(
                text = "${st.draft.length} of ${DesignTokens.MAX_ASK}",
                color = DesignTokens.T3,
                style = t.mono(11f),
            )
        }
        Spacer(Modifier.height(10.dp))
        DeskFooter(onBreakglass = { scope.launch { engine.onBreakglass(false) } })
        Spacer(Modifier.height(6.dp))
        // With alpha 0 the separator keeps its 1dp of height but draws nothing visible.
        val separator = probe(Modifier.fillMaxWidth().height(1.dp).background(DesignTokens.Line.copy(alpha = 0f)), "desk-bottom-separator")
        Spacer(separator)
    }
}

/** Sign-in: paste or open the one-time link, then sign in; optionally leave back to Rentafen. */
@Composable
private fun DeskSignIn(engine: DeskEngine, st: DeskUi, onLeave: (() -> Unit)? = null) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // A plain remember, not rememberSaveable, so the pasted link lasts only as long as this
    // composition.
    var link by remember { mutableStateOf("") }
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
            // The placeholder is drawn first and the field is stacked over it, and it shows only
            // while the field is empty.
            if (link.isEmpty()) BasicText("Sign-in link", style = t.sans(15.sp, V.T3))
            BasicTextField(
                value = link,
                onValueChange = { link = it },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Sign-in link" },
                textStyle = t.sans(15.sp),
                singleLine = true,
                cursorBrush = SolidColor(V.T1),
            )
        }
        Spacer(Modifier.height(12.dp))
        // A fixed 22dp slot with one ellipsized line keeps the button from shifting when an error
        // appears or clears.
        Box(modifier = probe(Modifier.fillMaxWidth().height(22.dp), "desk-signin-message")) {
            st.signInError?.let {
                BasicText(
                    it,
                    modifier = Modifier.a11yLive(),
                    style = t.sans(13.sp, V.Signal),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = probe(Modifier, "desk-signin-button")) {
            Pill(
                if (st.busy) "Signing in\u2026" else "Sign in",
                true,
                link.isNotBlank() && !st.busy,
                onClick = remember(scope, engine) { { scope.launch { engine.signIn(link) } } },
            )
        }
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

/** Header: the mark, the oikos micro, and the live-line text state. */
@Composable
private fun DeskHeader(
    reachedAgent: Boolean,
    oikosId: String,
    line: LinePresence,
) {
    val t = LocalVType.current
    val signal = LocalPalette.current.signal
    val lineTitle = presenceTitle(line)
    SideEffect { engine.probe("engine-line-title", lineTitle) }
    val lineGlyph = presenceGlyph(line)
    val lineSlate = presenceSlate(line)
    SideEffect {
        engine.probe("engine-line-glyph", lineGlyph)
        engine.probe("engine-line-slate", lineSlate)
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Center,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "ΒΟΥΛΕΥΤΗΣ", color = signal, style = t.mono(11f).copy(letterSpacing = 2.2.sp))
            Text(text = "desk", color = DesignTokens.T1, style = t.serif(22f))
            Spacer(Modifier.height(2.dp))
            Text(text = oikosFootnote(oikosId, reachedAgent), color = DesignTokens.T3, style = t.mono())
        }
        // The 48dp minimum height gives the status badge a full-size accessibility target, even
        // though the dot and text are smaller.
        val badge = probe(Modifier.defaultMinSize(minHeight = 48.dp).a11yStatus(), "desk-live-badge")
        Row(modifier = badge, verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(7.dp).clip(CircleShape).background(presenceSlate(line)),
                contentAlignment = Alignment.CenterStart,
            ) {}
            Spacer(Modifier.width(6.dp))
            Text(text = lineTitle, color = DesignTokens.T2, style = t.mono(11.5f))
        }
    }
}

/** The composer: `› ask the desk…` over a hairline, the caret-budget counter, and the why. */
@Composable
private fun DeskComposer(text: String, busy: Boolean, onChange: (String) -> Unit, onSubmit: () -> Unit) {
    val t = LocalVType.current
    Column(modifier = Modifier.fillMaxWidth()) {
        val row = probe(Modifier.fillMaxWidth().height(54.dp), "desk-composer-row")
        Row(modifier = row, verticalAlignment = Alignment.CenterVertically) {
            Text(text = "›", color = DesignTokens.Signal, style = t.mono(14f))
            Spacer(Modifier.width(12.dp))
            Box(modifier = Modifier.weight(1f).heightIn(min = 48.dp), contentAlignment = Alignment.CenterStart) {
                if (text.isEmpty()) Text(text = "ask the desk…", color = DesignTokens.T3, style = t.sans())
                val desc = semanticsProperties { contentDescription = "Ask the desk" }
                val editable = probe(Modifier.fillMaxWidth().semantics(properties = desc).focusable(true), "desk-composer-input")
                androidx.compose.foundation.text.BasicTextField(modifier = editable,
                    value = text,
                    onValueChange = { onChange(it.take(DesignTokens.MAX_ASK)) },
                    textStyle = t.sans().copy(color = DesignTokens.T1),
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(DesignTokens.Signal),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (!busy) onSubmit() }))
            }
            Spacer(Modifier.width(12.dp))
            val sendMod = probe(Modifier.defaultMinSize(minHeight = 48.dp, minWidth = 48.dp), "desk-send")
            val sendDesc = semanticsProperties { contentDescription = "Send" }
            val sendSemantics = sendMod.semantics(properties = sendDesc)
            // Keyed on busy and onSubmit, so the click lambda never keeps an old busy value.
            val sendClick = remember(busy, onSubmit) { { if (!busy) onSubmit() } }
            // Sending is allowed only when idle and the draft is non-empty. The arrow colour
            // follows the same rule: Signal when enabled, T3 otherwise.
            val sendEnabled = !busy && text.isNotEmpty()
            Box(modifier = sendSemantics.clickable(enabled = sendEnabled, onClick = sendClick), contentAlignment = Alignment.Center) {
                Text(text = "↵", color = if (sendEnabled) DesignTokens.Signal else DesignTokens.T3, style = t.mono(16f))
            }
        }
        // A 1dp rule with alpha 0 takes up the hairline's space without drawing a visible line.
        val rule = probe(Modifier.fillMaxWidth().height(1.dp).background(DesignTokens.Line.copy(alpha = 0f)), "desk-composer-line")
        Spacer(rule)
    }
}
