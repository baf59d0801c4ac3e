/*
 * Draws the secure-your-flight screen with Compose: a header with a close control and the trip
 * route, then a title, the hold text, a step list, a fee panel, a fee breakdown and an operator
 * line, each in a fixed-height band. SecureScreenView reads AppState and a SecureView, runs a
 * refresh loop while a fee check is pending, and hands each panel tap to a coroutine that calls
 * runSecureAction. Buttons and foot links are filtered against SECURE_ACTIONS and the host client
 * name before they are drawn, and the busy flag from AppState disables them. SecureSlotCard is a
 * compact card form of the same steps, and its one action opens the fee terms.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.seq1.kit.ui.Kit
import net.seq1.kit.ui.motionTween

const val SECURE_SCREEN_KEY = "secure_your_flight"

val STEP_STATES = setOf("todo", "current", "done")

// The action tags a secure button may name.
const val SECURE_PAY_FEE = "pay_fee"
const val SECURE_FEE_RECEIPT = "fee_receipt"
const val SECURE_SIGN = "sign"
const val SECURE_ADD_SIGNED_COPY = "add_signed_copy"
/**
 * In secureAction both open_invoice and pay_fee read engine.payLink(); open_invoice opens it in an
 * in-app tab, while pay_fee hands it to openFeeLink.
 */
const val SECURE_OPEN_INVOICE = "open_invoice"
const val SECURE_OPEN_PORTAL = "open_portal"
const val SECURE_PORTAL_SIGNED = "portal_signed"
const val SECURE_CHOOSE_PAPER = "choose_paper"

// The actions this phone renders.
val SECURE_ACTIONS: Set<String> = setOf(
    SECURE_PAY_FEE, SECURE_FEE_RECEIPT, SECURE_SIGN,
    SECURE_ADD_SIGNED_COPY, SECURE_OPEN_INVOICE, SECURE_OPEN_PORTAL,
    SECURE_PORTAL_SIGNED, SECURE_CHOOSE_PAPER,
)

// While a secure check runs, the payload is refetched on this cadence.
const val SECURE_CHECK_POLL_MS = 6000L
const val SECURE_CHECK_MAX_POLLS = 20  // about two minutes

// Layout heights of the secure screen's sections.
val SECURE_TITLE_HEIGHT = 36.dp
val SECURE_HOLD_HEIGHT = 30.dp
val SECURE_STEP_HEIGHT = 58.dp
/**
 * Three 58dp rows plus the two 1dp dividers SecureSteps draws between them gives 176dp. The column
 * is clipped at this height, so a list of more than three steps does not fit.
 */
val SECURE_STEPS_HEIGHT = SECURE_STEP_HEIGHT * 3 + 2.dp
val SECURE_SUM_HEIGHT = 104.dp
val SECURE_OPERATOR_HEIGHT = 52.dp
/**
 * The panel height is fixed, so SecurePanelContent uses a weighted spacer to push the notice,
 * buttons and foot to the bottom of whatever the body lines leave.
 */
val SECURE_PANEL_HEIGHT = 314.dp
/**
 * SecurePanelContent reserves this height plus 8dp, and 8dp of top padding takes that extra back
 * off.
 */
val SECURE_FOOT_HEIGHT = 31.dp
val SECURE_BUTTON_HEIGHT = 44.dp
val SECURE_GAP = 10.dp

/**
 * The buttons to draw: the payload's, minus those bound to a platform the
 * client name does not contain, and minus those that are neither "busy" nor
 * one of the known [SECURE_ACTIONS].
 */
fun secureButtons(p: SecurePanel, clientName: String): List<SecureButton> =
    p.buttons.filter { b ->
        val wrongPlatform = b.platform != null && !clientName.contains(b.platform)
        // A button with a null platform is kept on every client. Otherwise the match is a
        // case-sensitive substring test: platform "ios" is dropped when the client name has no
        // "ios" in it. A "busy" button survives whatever its action is. A non-busy button with a
        // null or unlisted action is dropped.
        !wrongPlatform && (b.kind == "busy" || b.action in SECURE_ACTIONS)
    }

/**
 * Works out whether a fee check is running, drives the polling effect, builds the route label and
 * a stable action callback, then lays out the header and the scrolling content.
 */
@Composable
fun SecureScreenView(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    sec: SecureView,
) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // With no home trip, tripId is null, and the null test on secureChecking keeps checking false.
    val tripId = st.homeTrip?.id
    // Checking only applies while the secure state is still "fee_due".
    val checking = st.secureChecking != null && st.secureChecking == tripId && sec.state == "fee_due"
    // Keying on both values restarts the effect when either one changes and cancels any loop still
    // waiting. So when the state leaves "fee_due" mid-check, the loop stops and the restarted
    // effect takes the branch below.
    LaunchedEffect(checking, tripId) {
        if (!checking) {
            // This clears the engine's checking flag only if it still names this trip, so it does
            // not clear a check that belongs to another trip.
            if (st.secureChecking != null && st.secureChecking == tripId) engine.secureCheckingEnded()
            return@LaunchedEffect
        }
        // The delay comes before each refresh: the first refresh runs 6 s after the start and the
        // 20th at 120 s.
        repeat(SECURE_CHECK_MAX_POLLS) {
            delay(SECURE_CHECK_POLL_MS)
            engine.refresh()
        }
        // This is reached only after all polls have run without the effect being cancelled, and it
        // ends the check whatever the last refresh returned.
        engine.secureCheckingEnded()
    }

    // Origin "A" and destination "B" give placeName(A) + " → " + placeName(B). A missing end
    // leaves just the other name, and no trip gives null, which the header shows as empty text.
    val route = st.homeTrip?.let { trip ->
        listOfNotNull(
            trip.originName?.let(::placeName),
            trip.destinationName?.let(::placeName),
        ).joinToString(" \u2192 ")
    }

    // Remembering the lambda keeps its identity across recompositions, so the remember(b,
    // onAction) click handlers in SecurePanelContent are not rebuilt on every frame.
    val act = remember(scope, engine, platform) { { a: String -> onActionInvoked(scope, engine, platform, a) } }
    ScrollingScreen(
        tag = "secure",
        header = { SecureScreenViewContent(engine, route, t) },
        headerHeight = 56.dp,
    ) {
        // secureScreenContent is a ColumnScope extension, so this trailing lambda must supply a
        // ColumnScope receiver.
        secureScreenContent(sec, checking, st, act, t)
    }
}

// Dispatches a secure step action to the engine; unknown actions are ignored.
suspend fun secureAction(engine: RentafenEngine, platform: RentafenPlatform, action: String) {
  // It is a suspend function, so callers need a coroutine. Link-based actions do nothing when the
  // engine returns no link, and any string not listed here falls through silently. open_invoice
  // passes feeReturnedAsync as the tab callback, and open_portal passes refreshAsync.
  when (action) {
    "open_invoice" -> engine.payLink()?.let { url -> InAppTab.open(platform, url) { engine.feeReturnedAsync() } }
    "pay_fee" -> engine.payLink()?.let { url -> openFeeLink(engine, platform, "brokerage_fee_pay", url) }
    "choose_paper" -> engine.choosePaper()
    "open_portal" -> engine.portalLink()?.let { url -> InAppTab.open(platform, url) { engine.refreshAsync() } }
    "fee_receipt" -> engine.openDocument("brokerage_fee_receipt")
    "sign" -> readAndSign(engine, platform)
    "portal_signed" -> engine.confirmPortalSigned()
    "add_signed_copy" -> engine.openSignedCopy()
  }
}

@Composable
private fun SecureSteps(steps: List<SecureStep>) {
  // A fixed-height, rounded, clipped column on the s2 surface. Each row crossfades on its own.
  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    modifier =
      Modifier
        .fillMaxWidth()
        .height(SECURE_STEPS_HEIGHT)
        .probe("secure-steps")
        .clip(RoundedCornerShape(V.rCard))
        .background(V.s2),
  ) {
    // Dividers come before every row but the first, so n steps draw n − 1 one-dp lines, which
    // matches the 2dp allowance in SECURE_STEPS_HEIGHT.
    steps.forEachIndexed { i, step ->
      // Divider line between consecutive steps
      if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(V.line))
      // The whole SecureStep is the target state, so a change to any of its fields, judged by
      // equality, fades the old row into the new one over 240 ms.
      Crossfade(
        targetState = step,
        animationSpec = motionTween(240),
        label = "secure-step-$i",
      ) { s ->
        SecureStepRow(i, s)
      }
    }
  }
}

// One step row: its numbered dot, its label, its sub-line and, when present, its meta text.
@Composable
private fun SecureStepRow(i: Int, s: SecureStep) {
    val t    = LocalVType.current
    val cur  = s.state == "current"

    // The current row gets the soft voice background. For row index 0 labelled "Pay fee" in state
    // "current", screen readers hear "Step 1: Pay fee, now".
    Row(
        Modifier
            .fillMaxWidth()
            .height(SECURE_STEP_HEIGHT)
            .background(if (cur) V.voiceSoft else Color.Transparent)
            .padding(horizontal = 12.dp)
            .testTag("rentafen-secure-step-" + s.key)
            .semantics { contentDescription = "Step ${i + 1}: ${s.label}, ${stepStateWords(s.state)}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The displayed number is 1-based, taken from the list index rather than from the step
        // itself.
        StepDot(n = i + 1, state = s.state)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            BasicText(
                text  = s.label,
                style = t.sans(
                    14.sp,
                    if (s.state == "todo") V.t2 else V.t1,
                    if (cur) FontWeight.SemiBold else FontWeight.Medium,
                    lineHeight = 1.25f,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            BasicText(
                text  = s.sub,
                style = t.sans(12.sp, V.t3, lineHeight = 1.25f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // An empty meta string means no meta, so neither the spacer nor the text is drawn. The
        // meta colour is voice when current, t2 when done, and t3 otherwise.
        if (s.meta.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            BasicText(
                text  = s.meta,
                style = t.sans(
                    12.5.sp,
                    when (s.state) {
                        "current" -> V.voice
                        "done"    -> V.t2
                        else      -> V.t3
                    },
                    FontWeight.Medium, lineHeight = 1.2f,
                ),
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

// Spoken words for a step state.
fun stepStateWords(state: String): String = when (state) {
    "done"    -> "done"
    "current" -> "now"
    else      -> "to do"
}

/**
 * A 24dp circle. A done step shows a tick in ink on a t2 fill, a current step shows its number in
 * onVoice on a voice fill, and any other state shows its number in t3 inside a 1.5dp ring.
 */
@Composable
private fun StepDot(n: Int, state: String) {
  val t = LocalVType.current
  val shape = CircleShape
  // Current and done steps are filled; any other state gets an outline ring
  val fill = when (state) {
    "current" -> Modifier.background(V.voice)
    "done" -> Modifier.background(V.t2)
    else -> Modifier.border(1.5.dp, V.t3, shape)
  }
  // The clip comes before the fill modifier, so the background fill is cut to the circle.
  Box(Modifier.size(24.dp).clip(shape).then(fill), contentAlignment = Alignment.Center) {
    if (state == "done") TickGlyph(V.ink)
    else BasicText("$n", style = t.sans(12.sp,
      if (state == "current") V.onVoice else V.t3, FontWeight.SemiBold, 1f))
  }
}

@Composable
private fun TickGlyph(c: Color) {
  // Draws the check mark as one open polyline of two segments with round caps and joins, in colour
  // c, on a 14dp canvas.
  Canvas(Modifier.size(14.dp)) {
    drawPath(Path().apply { moveTo(3f, 8f); lineTo(7f, 12f); lineTo(13f, 4f) },
      c, style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
  }
}

/**
 * Fixed-height receipt panel showing the fee row, the balance row and the total of an optional
 * [SecureBreakdown]; with no breakdown the panel stays empty.
 */
@Composable
private fun SecureSum(b: SecureBreakdown?) {
    val t = LocalVType.current
    // With a breakdown whose feeText is "€20", balanceText "€180" and sumText "€200", the
    // description reads "€20 fee, €180 balance left to pay, €200". The spoken total uses sumText,
    // while the visible total uses totalText.
    Column(
        modifier = Modifier.fillMaxWidth().height(SECURE_SUM_HEIGHT).probe("secure-sum")
            .clip(RoundedCornerShape(V.RCard)).background(V.S1)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics { contentDescription = b?.let { "${it.feeText} fee, ${it.balanceText} balance left to pay, ${it.sumText}" } ?: "Review the secure sum before the terminal asks for payment" },
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        if (b != null) {
            SumRow(b.feeLabel, b.feeText, "rentafen-secure-fee")
            // The balance value is followed by the due text, without its leading "Pay ".
            val terminalSuffix = b.balanceDueText?.let { " · ${it.removePrefix("Pay ")}" }.orEmpty()
            SumRow(b.balanceLabel, b.balanceText + terminalSuffix, "rentafen-secure-balance")
            Box(Modifier.fillMaxWidth().height(1.dp).background(V.Line))
            Row(
                Modifier.fillMaxWidth()
                    .testTag("rentafen-secure-total"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The total takes the remaining width and is cut with an ellipsis, so the tick
                // after it always stays in view.
                BasicText(
                    b.totalText,
                    modifier = Modifier.weight(1f),
                    style = t.sans(13.5.sp, V.T1, FontWeight.SemiBold, 1.3f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                TickGlyph(V.Voice)
            }
        }
    }
}

/** One FEE / BALANCE receipt row — label left, value right, tagged with [tag]. */
@Composable
private fun SumRow(label: String, value: String, tag: String) {
    val t = LocalVType.current
    val rowDescription = "$label, $value"
    // The label and value are joined into one description so a screen reader reads the row as a
    // single item.
    Row(
        modifier = Modifier.fillMaxWidth().testTag(tag).semantics {
            contentDescription = rowDescription
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets the label shrink and ellipsize first. The value never
        // wraps and keeps its natural width.
        BasicText(
            label,
            modifier = Modifier.weight(1f, fill = false),
            style = t.mono(9.sp, V.t3),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        BasicText(
            value,
            style = t.mono(10.2.sp, V.T2),
            maxLines = 1,
            softWrap = false,
        )
    }
}

/** Fixed-height slot that crossfades on whether the operator is shown. */
@Composable
private fun SecureOperatorLine(sec: SecureView) {
    val t = LocalVType.current
    Box(
        Modifier.fillMaxWidth().height(SECURE_OPERATOR_HEIGHT)
            .probe("secure-operator")
            .clip(RoundedCornerShape(V.RCard))
            .background(V.S1),
        contentAlignment = Alignment.TopStart,
    ) {
        // The crossfade is on a Boolean, so only a change in whether the operator is shown
        // animates. A change of name while it stays shown swaps the text without a fade.
        Crossfade(
            sec.operatorShown, animationSpec = motionTween(240),
            label = "secure-operator",
        ) { shown ->
            val tag =
                if (shown) "rentafen-secure-operator-named"
                else "rentafen-secure-operator-reserved"
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 14.dp, vertical = 8.dp)
                    .testTag(tag),
                verticalArrangement = Arrangement.Center,
            ) {
                // When shown, a null operatorName or operatorTail renders as empty text. When
                // hidden, the slot label and sub text fill the same two lines, so the height never
                // changes.
                BasicText(
                    text = if (shown) sec.operatorName.orEmpty() else sec.operatorSlotLabel,
                    style = t.sans(
                        13.5.sp,
                        if (shown) V.T1 else V.T2,
                        if (shown) FontWeight.Medium else FontWeight.Normal,
                        1.3f,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                BasicText(
                    text = if (shown) sec.operatorTail.orEmpty() else sec.operatorSlotSub,
                    style = t.sans(12.sp, V.T3, lineHeight = 1.3f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

// A full-width pill button. It counts as busy when its kind is "busy" or it has no action:
// then it is greyed, not clickable, and shows a ring before the label.
@Composable
private fun SecureButtonView(b: SecureButton, enabled: Boolean, onClick: () -> Unit) {
    val t = LocalVType.current
    val busy = b.kind == "busy" || b.action == null
    val solid = b.kind == "primary"
    // Colours: a busy button sits on s1, an active primary button is solid t1 with ink text, and
    // anything else is transparent with t1 text. Only an active primary button drops the line2
    // border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(SECURE_BUTTON_HEIGHT)
            .probe("pill-" + tagSlug(b.label))
            .clip(RoundedCornerShape(V.rPill))
            .background(if (busy) V.s1 else if (solid) V.t1 else Color.Transparent)
            .border(
                1.dp,
                if (solid && !busy) Color.Transparent else V.line2,
                RoundedCornerShape(V.rPill)
            )
            .clickable(enabled = enabled && !busy, onClick = onClick)
            .semantics { role = Role.Button },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (busy) {
            BusyRing()
            Spacer(Modifier.width(8.dp))
        }
        BasicText(
            b.label,
            style = t.sans(
                14.5.sp,
                if (busy) V.t3 else if (solid) V.ink else V.t1,
                FontWeight.Medium,
                1.2f
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

// Small ring drawn inside a busy button.
@Composable
private fun BusyRing() {
    // A fixed arc starting at the top (−90°) and sweeping three quarters of the circle, stroked
    // 1.5dp wide in t1.
    Canvas(Modifier.size(14.dp)) {
        drawArc(
            color = V.t1,
            startAngle = -90f,
            sweepAngle = 270f,
            useCenter = false,
            style = Stroke(width = 1.5.dp.toPx())
        )
    }
}

// The secure card: a tappable title that opens the fee terms, the hold line,
// one row per step, and a single action for the current step.
@Composable
internal fun SecureSlotCard(engine: RentafenEngine, sec: SecureView, checking: Boolean) {
    // The title tap and the single card action both call engine.openFeeAsync through the same open
    // lambda.
    val t = LocalVType.current
    val steps = sec.stepsFor(checking)
    val open = { engine.openFeeAsync() }

    Column(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .height(AGREEMENT_CARD_HEIGHT)
                .probe("secure-card")
                .clip(RoundedCornerShape(V.RCard))
                .background(V.S1)
                .border(1.dp, V.Line, RoundedCornerShape(V.RCard))
                .padding(16.dp)
        ) {
            // The title opens the subject's terms.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClickLabel = "Open " + sec.title, onClick = open)
                    .semantics {
                        contentDescription = sec.title
                    }
            ) {
                FitLine(sec.title, t.serif(21.sp), 18f)
            }
            Spacer(Modifier.height(2.dp))
            BasicText(
                sec.holdText,
                Modifier.height(18.dp),
                style = t.sans(12.5.sp, V.T2, lineHeight = 1.3f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(10.dp))

            // Stepper: a 16dp marker (current = voice fill, done = muted fill,
            // todo = hollow ring) with the step number, the label, and an
            // optional meta on the right.
            steps.forEachIndexed { si, st ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The marker is 16dp with a 1dp ring, smaller than StepDot's. A done step
                    // shows nothing inside it instead of a tick.
                    Box(Modifier.size(16.dp).clip(CircleShape).then(when (st.state) {
                        "current" -> Modifier.background(V.Voice)
                        "done" -> Modifier.background(V.T2)
                        else -> Modifier.border(1.dp, V.T3, CircleShape)
                    }), contentAlignment = Alignment.Center) {
                        if (st.state == "done") Unit
                        else BasicText(
                            "${si + 1}",
                            style = t.sans(9.5.sp, if (st.state == "current") V.OnVoice else V.T3, FontWeight.SemiBold, 1f),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    BasicText(
                        st.label,
                        modifier = Modifier.weight(1f),
                        style = t.sans(13.sp, if (st.state == "todo") V.T2 else V.T1, if (st.state == "current") FontWeight.Medium else FontWeight.Normal, 1.2f),
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    // The current step's meta is accented.
                    if (st.meta.isNotEmpty()) {
                        BasicText(st.meta, style = t.sans(12.sp, if (st.state == "current") V.Voice else V.T3, FontWeight.Medium, 1.2f), softWrap = false, maxLines = 1)
                    }
                }
            }
            // The weighted spacer pushes the action row to the bottom of the fixed-height card,
            // however many step rows are drawn above it.
            Spacer(Modifier.weight(1f))

            // The one forward action, labelled by the current step (or the first).
            val current = sec.current ?: steps.first()
            val acts = listOf(CardAction("open_secure", current.label))
            // The callback ignores both of its arguments: whatever the label, a tap opens the fee
            // terms. The "open_secure" tag is never passed to secureAction.
            CardActions(acts, top = 0.dp) { _, _ ->
                open()
            }
        }
    }
}

/**
 * The scrolling content of the secure screen: title, hold text, step list,
 * fee panel, breakdown and operator line.
 *
 * - [checking] selects the "checking" variant of the steps and the panel.
 */
@Composable
fun ColumnScope.secureScreenContent(
    sec: SecureView,
    checking: Boolean,
    st: AppState,
    act: (String) -> Unit,
    t: VType,
) {
    // Title band.
    Box(Modifier.fillMaxWidth().height(SECURE_TITLE_HEIGHT).probe("secure-title"), contentAlignment = Alignment.CenterStart) {
        FitLine(sec.title, t.serif(28.sp), 22f)
    }
    // Hold text in a fixed-height band, cut to one line with an ellipsis.
    Box(Modifier.fillMaxWidth().height(SECURE_HOLD_HEIGHT).probe("secure-hold"), contentAlignment = Alignment.CenterStart) {
        BasicText(
            text = sec.holdText,
            style = t.sans(13.5.sp, V.T2, lineHeight = 1.3f),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
    // Step list.
    SecureSteps(sec.stepsFor(checking))
    // The panel below gets panelFor(checking), so the panel matches the step variant above it.
    // st.feeBusy disables every button and the foot link, and st.feeNotice feeds the notice slot.
    Spacer(Modifier.height(SECURE_GAP))
    // Fee panel box.
    SecurePanelBox(sec.panelFor(checking), st.feeBusy, st.feeNotice, act)
    Spacer(Modifier.height(SECURE_GAP))
    // With a null breakdown the sum band still takes its fixed height and only its accessible
    // prompt is set.
    SecureSum(sec.breakdown)
    Spacer(Modifier.height(SECURE_GAP))
    SecureOperatorLine(sec)
    Spacer(Modifier.height(24.dp))
}

/**
 * The secure-panel body: the eyebrow, the body lines, the fee notice, the action buttons and
 * the foot.
 */
@Composable
private fun SecurePanelContent(t: VType, client: String, notice: String?, busy: Boolean, onAction: (String) -> Unit, panel: SecurePanel) {
    // The test tag carries the panel state, so each state's panel can be found separately while
    // the crossfade runs.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(14.dp)
            .testTag("rentafen-secure-panel-${panel.state}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Upper-casing with Locale.ROOT keeps the eyebrow the same on every device locale. A
        // Turkish locale, for instance, would map "i" to a dotted capital.
        BasicText(
            panel.eyebrow.uppercase(Locale.ROOT),
            style = t.eyebrow(V.voice),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))

        // Body lines, each at most 4 lines.
        panel.lines.forEach { line ->
            BasicText(line, style = t.sans(size = 13.5.sp, color = V.t2, lineHeight = 1.45f), overflow = TextOverflow.Ellipsis, maxLines = 4)
            Spacer(Modifier.height(6.dp))
        }
        // The weighted spacer takes all height left over by the body lines, which pins the notice,
        // buttons and foot to the panel's bottom edge.
        Spacer(Modifier.weight(1f))

        // Fixed-height notice slot so the layout never jumps.
        Box(modifier = Modifier.fillMaxWidth().height(18.dp), contentAlignment = Alignment.CenterStart) {
            // The notice is shown only while the panel state is "fee_due". In any other state the
            // 18dp slot stays empty but still takes its space.
            if (notice != null && panel.state == "fee_due") {
                BasicText(notice, modifier = Modifier.a11yLive(), style = t.sans(size = 12.sp, color = V.t1, lineHeight = 1.3f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }

        // Only filtered buttons are drawn, with 8dp between buttons and none before the first.
        secureButtons(panel, client).forEachIndexed { i, b ->
            if (i > 0) Spacer(Modifier.height(8.dp))
            // A button with a null action gets a handler that does nothing. Keying on the button
            // and on onAction rebuilds the handler when either one changes.
            val onClick = remember(b, onAction) { { b.action?.let(onAction); Unit } }
            SecureButtonView(b, enabled = !busy, onClick = onClick)
        }
        // Total height is the foot height plus 8dp, so after the 8dp top padding exactly the foot
        // height remains for the foot.
        Box(modifier = Modifier.fillMaxWidth().height(SECURE_FOOT_HEIGHT + 8.dp).padding(top = 8.dp).testTag("rentafen-secure-foot"), contentAlignment = Alignment.TopStart) {
            // The foot link obeys the same busy flag as the buttons, so a fee operation in
            // progress blocks every tap in the panel.
            SecureFoot(panel, enabled = !busy, onAction = onAction)
        }
    }
}

/** The panel box: full width, fixed height, clipped card, crossfading between panel states. */
@Composable
private fun SecurePanelBox(
    p: SecurePanel,
    busy: Boolean,
    notice: String?,
    onAction: (String) -> Unit,
) {
    val t = LocalVType.current
    // Without an installed Kit the client name is empty, so buttons bound to a non-empty platform
    // name are filtered out by secureButtons.
    val clientName = if (Kit.installed) Kit.host.clientName else ""
    Box(
        Modifier
            .fillMaxWidth()
            .height(SECURE_PANEL_HEIGHT)
            .probe("secure-panel")
            .clip(RoundedCornerShape(V.RCard))
            .background(V.S2),
    ) {
        // Only a new panel value starts a fade. The notice, busy flag and callback are passed
        // straight through, so changes to them update the panel in place.
        Crossfade(
            targetState = p,
            animationSpec = motionTween(240, V.Ease),
            label = "secure-panel",
        ) { target ->
            SecurePanelContent(t, clientName, notice, busy, onAction, target)
        }
    }
}

/** Foot: the muted foot line plus the allowed [footLink] as an underlined text link. With a link,
 *  the foot line carries the link's `lead` and is cut to one line; without one it may take two.
 *  A link with no foot renders only the link line; a foot-less linkless panel shows nothing. */
@Composable
private fun SecureFoot(p: SecurePanel, enabled: Boolean, onAction: (String) -> Unit) {
    val t = LocalVType.current
    val muted = t.sans(11.5.sp, V.T3, lineHeight = 1.35f)
    // The link is dropped unless its action is one of SECURE_ACTIONS. The foot text then takes up
    // to two lines.
    val link = p.footLink?.takeIf { SECURE_ACTIONS.contains(it.action) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // For example, foot "Need help?" with lead "Use the" and link text "portal" shows "Need
        // help? Use the" on one line and "portal" underlined below it.
        p.foot?.let { text ->
            BasicText(
                text = if (link == null) text else text + " " + link.lead,
                style = muted,
                maxLines = if (link == null) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A link tap sends the link's action through the same onAction callback as the buttons,
        // and it is disabled while busy.
        if (link != null) {
            BasicText(
                text = link.text,
                style = muted.copy(color = V.T2, textDecoration = TextDecoration.Underline),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("rentafen-secure-foot-link")
                    .clickable(
                        enabled = enabled,
                        onClickLabel = link.text,
                    ) { onAction(link.action) },
            )
        }
    }
}

/**
 * The coroutine runs in the composition's scope, so it is cancelled if the screen leaves
 * composition before runSecureAction finishes.
 */
private fun onActionInvoked(scope: CoroutineScope, engine: RentafenEngine, platform: RentafenPlatform, a: String) {
    scope.launch { runSecureAction(engine, platform, a) }
}

@Composable
private fun SecureScreenViewContent(engine: RentafenEngine, route: String?, t: VType) {
        // The header row takes the 56dp header slot: a close control, a 6dp gap, then the route
        // text filling the rest of the width.
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .probe("secure-header"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Close button: 40 dp hit target around an 18 dp glyph.
            Box(
                Modifier
                    .hitTarget(40.dp)
                    .clip(CircleShape)
                    .clickable { engine.closeFee() }
                    .semantics {
                        contentDescription = "Close secure view"
                    },
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.size(18.dp)) {
                    val w = size.width
                    val h = size.height
                    // Each stroke of the X is inset 22% from the edges. On an 18dp canvas at
                    // density 3 (54px), pad is about 11.9px, so the first line runs from (11.9,
                    // 11.9) to (42.1, 42.1).
                    val pad = w * 0.22f
                    drawLine(V.T2, Offset(pad, h * 0.22f), Offset(w - pad, h * 0.78f), 1.6.dp.toPx())
                    drawLine(V.T2, Offset(w - pad, h * 0.22f), Offset(pad, h * 0.78f), 1.6.dp.toPx())
                }
            }

            Spacer(Modifier.width(6.dp))

            // Route label.
            BasicText(
                text = route.orEmpty(),
                modifier = Modifier
                    .weight(1f),
                style = t.sans(14.sp, V.T2, FontWeight.Medium, 1.2f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

        }

}
