package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import net.seq1.kit.ui.motionTween

const val REFUND_OPEN_URL = "open_url"
const val REFUND_ADD_ADDRESS = "add_btc_address"
const val REFUND_ANOTHER_FLIGHT = "find_another_flight"

const val REFUND_MAX_STEPS = 4

/** One checklist row's height: title plus its meta line. */
val REFUND_STEP_HEIGHT = 32.dp

/** The address sheet's card height. */
private val REFUND_SHEET_HEIGHT = 380.dp

const val REFUND_ADDRESS_FIELD = "Bitcoin address"
const val REFUND_ADDRESS_PLACEHOLDER = "bc1…"

const val MAX_BTC_ADDRESS = 100

/** The refund shows exactly when the cancellation does. */
fun refundShown(j: JourneyView?): Boolean = cancellationShown(j)

/** The refund to render on this screen, or null. A refund scoped to another
 *  trip than the home trip is not shown. */
fun AppState.homeRefund(): RefundView? {
    val r = refund ?: return null
    // A refund with no trip id is shown for whichever trip is home, but one with a trip id is
    // hidden when it names another trip or when there is no home trip.
    if (r.tripId != null && r.tripId != homeTrip?.id) return null
    // Even a refund for the right trip stays hidden unless the home journey's cancellation is
    // shown.
    return r.takeIf { refundShown(homeJourney) }
}

/**
 * The refund stage card: the refund's eyebrow, its step checklist, and the
 * refund's action button, which hands the button to `engine.refundAction`.
 */
@Composable
fun RefundSlotCard(engine: RentafenEngine, platform: RentafenPlatform?, v: RefundView) {
    val t = LocalVType.current
    // Fixed outer height; the whole card reads out as its eyebrow.
    Column(
        modifier = Modifier.fillMaxWidth()
            .height(STAGE_CARD_HEIGHT)
            .probe("stage-card")
            .clip(RoundedCornerShape(V.rCard))
            .background(V.s1)
            .border(1.dp, V.line, RoundedCornerShape(V.rCard))
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag("rentafen-stage-refund")
            .semantics { contentDescription = v.eyebrow },
    ) {
        // Uppercased eyebrow in a fixed one-line slot; a finished refund
        // drops to t2.
        Crossfade(
            targetState = v.eyebrow,
            modifier = Modifier.fillMaxWidth().height(16.dp),
            animationSpec = motionTween(240),
            label = "refund-eyebrow",
        ) { eyebrow ->
            BasicText(
                text = eyebrow.uppercase(Locale.ROOT),
                modifier = Modifier.fillMaxWidth().testTag("rentafen-refund-eyebrow"),
                style = t.eyebrow(if (v.done) V.t2 else V.voice),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        Spacer(Modifier.height(8.dp))

        // The checklist takes the space between the eyebrow and the button;
        // each row crossfades in place when its step changes.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).probe("refund-steps"),
        ) {
            // Each row crossfades on its own position, so only a row whose step value changed
            // animates.
            v.steps.forEachIndexed { i, step ->
                Crossfade(
                    targetState = step,
                    animationSpec = motionTween(240),
                    label = "refund-step-$i",
                ) { s -> RefundStepRow(i, v.steps.size, s) }
            }
        }

        // The primary action, when the refund has one.
        val b = v.button
        // The button slot keeps its height even with no button, so the checklist's weighted share
        // never changes.
        Box(modifier = Modifier.fillMaxWidth().height(CARD_BUTTON_HEIGHT).probe("refund-button"), contentAlignment = Alignment.TopStart) {
            if (b != null) {
                // Both callback arguments are ignored; the refund's own button is what reaches the
                // engine.
                CardActions(listOf(CardAction(b.action, b.label)), b.primary, 0.dp) { _, _ ->
                    engine.refundAction(b, platform)
                }
            }
        }
    }
}

/** One refund checklist row; [tagPrefix] prefixes the row's test tag. */
@Composable
fun RefundStepRow(
    i: Int,
    n: Int,
    s: RefundStep,
    tagPrefix: String = "rentafen-refund-step-",
) {
    val t = LocalVType.current
    // One node per step: position, title, state words and meta in one phrase.
    Row(
        modifier = Modifier.fillMaxWidth().height(REFUND_STEP_HEIGHT).testTag(tagPrefix + s.key)
            .semantics {
                // For i = 0 and n = 4 this reads "Step 1 of 4, <title>, <state words>", with ",
                // <meta>" added only when meta is non-empty.
                contentDescription = "Step ${i + 1} of $n, ${s.title}, " +
                    stepStateWords(s.state) +
                    if (s.meta.isNotEmpty()) ", ${s.meta}" else ""
            },
        verticalAlignment = Alignment.Top,
    ) {
        // Current is a filled voice dot, done a filled t2 dot with a check,
        // anything else a ring.
        val dot = Modifier.padding(top = 1.dp).size(18.dp).clip(CircleShape)
        // Only "current" and "done" get a filled dot; any other state string, including an unknown
        // one, draws a ring.
        val dotColor = when (s.state) {
            "current" -> dot.background(V.voice)
            "done" -> dot.background(V.t2)
            else -> dot.border(1.5.dp, V.t3, CircleShape)
        }
        Box(modifier = dotColor, contentAlignment = Alignment.Center) {
            if (s.state == "done") {
                Canvas(Modifier.size(11.dp)) {
                    // The check's points are fractions of the 11dp box width, so it scales with
                    // the box. It runs from (0.21, 0.53) down to (0.40, 0.72), then up to (0.79,
                    // 0.31).
                    val u = size.width
                    val stroke = 1.8.dp.toPx()
                    drawLine(V.ink, Offset(u * 0.21f, u * 0.53f), Offset(u * 0.40f, u * 0.72f), stroke, cap = StrokeCap.Round)
                    drawLine(V.ink, Offset(u * 0.40f, u * 0.72f), Offset(u * 0.79f, u * 0.31f), stroke, cap = StrokeCap.Round)
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // The text column takes the rest of the row, so a long title or meta ellipsizes on one
        // line instead of widening the row.
        Column(Modifier.weight(1f)) {
            BasicText(
                text = s.title,
                style = t.sans(13.5.sp, if (s.state == "todo") V.t2 else V.t1, if (s.state == "current") FontWeight.Medium else FontWeight.Normal, 1.2f),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            if (s.meta.isNotEmpty()) {
                BasicText(
                    text = s.meta,
                    style = t.sans(11.5.sp, V.t3, lineHeight = 1.25f),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
        }
    }
}

/**
 * The bitcoin-address sheet for the refund. It is open while
 * `st.refundAddressOpen`; back, a scrim tap and Cancel close it through
 * `engine.closeRefundAddress`, and the pill sends the address through
 * `engine.sendRefundAddressAsync`.
 */
@Composable
fun RefundAddressSheet(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current

    // The last refund the sheet opened for is held, so the content stays
    // while the sheet fades out.
    var held by remember { mutableStateOf<RefundView?>(null) }
    val open = st.refundAddressOpen
    // held changes only while the sheet is open, so closing keeps the last refund for the
    // fade-out. If homeRefund turns null while open, the previous refund stays.
    if (open) st.homeRefund()?.let { held = it }

    // While a send is in flight, back is not consumed here and passes to any outer handler.
    BackHandler(enabled = open && !st.refundBusy) {
        engine.closeRefundAddress()
    }

    val p by animateFloatAsState(
        targetValue = if (open) 1f else 0f,
        animationSpec = motionTween(600, V.ease),
        label = "refund-sheet",
    )
    // The back handler and the fade animation are set up before this return on every composition.
    // Nothing is drawn until the sheet has opened once with a refund.
    val r = held ?: return

    val busy = st.refundBusy
    val step = r.addressStep

    // Full-screen scrim with the sheet rising from the bottom above the bar.
    Box(modifier = Modifier.fillMaxSize().probe("refund-sheet").graphicsLayer { alpha = p }, contentAlignment = Alignment.TopStart) {
        // At full fade-out the scrim and card leave the tree, so an invisible scrim never swallows
        // taps on the screen below.
        if (p > 0f) {
            Box(
                Modifier.fillMaxSize().background(V.scrim)
                    // A scrim tap closes the sheet unless a send is in flight.
                    .pointerInput(busy) {
                        detectTapGestures(onTap = {
                            if (!busy) engine.closeRefundAddress()
                        })
                    },
            )
            // The card rises into place as p grows, offset by (1 - p) * 24dp: at p = 0.5 it sits
            // 12dp low. Its V.barHeight vertical padding keeps it clear of the bar.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = V.barHeight)
                    .height(REFUND_SHEET_HEIGHT).probe("refund-sheet-card")
                    .graphicsLayer { translationY = (1f - p) * 24.dp.toPx() }
                    .clip(RoundedCornerShape(V.rSheet))
                    .background(V.s1)
                    .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
                    // Opaque card: taps on it do not reach the scrim.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(start = 20.dp, end = 20.dp, bottom = 18.dp),
            ) {
                // Header: Cancel on the leading side with a 48dp target.
                Row(modifier = Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.height(48.dp).testTag("rentafen-refund-sheet-close")
                            .clickable(enabled = !busy, onClickLabel = "Cancel") {
                                engine.closeRefundAddress()
                            }
                            .padding(end = 16.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        BasicText("Cancel", style = t.sans(15.sp, V.t2, FontWeight.Medium, 1.2f), maxLines = 1)
                    }
                }

                // The refund's own eyebrow, uppercased.
                BasicText(
                    text = r.eyebrow.uppercase(Locale.ROOT),
                    style = t.eyebrow(V.voice),
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                Spacer(Modifier.height(8.dp))
                // The address step's title and meta.
                Box(Modifier.fillMaxWidth().height(30.dp), contentAlignment = Alignment.CenterStart) {
                    // With no address step, the title and the meta below render as empty text in
                    // their fixed-height slots.
                    FitLine(step?.title ?: "", t.serif(22.sp), 16f)
                }
                Spacer(Modifier.height(6.dp))
                Box(Modifier.fillMaxWidth().height(40.dp).testTag("rentafen-refund-sheet-body"), contentAlignment = Alignment.TopStart) {
                    BasicText(
                        text = step?.meta ?: "",
                        style = t.sans(13.5.sp, V.t2, lineHeight = 1.4f),
                        overflow = TextOverflow.Ellipsis, maxLines = 2,
                    )
                }

                Spacer(Modifier.height(8.dp))
                AccountField(
                    REFUND_ADDRESS_FIELD,
                    st.refundAddress,
                    { engine.setRefundAddress(it) },
                    REFUND_ADDRESS_PLACEHOLDER,
                    !busy,
                )

                // The slack goes above the button.
                Box(Modifier.weight(1f))

                // The one primary; enabled once an address is typed and no
                // send is in flight.
                val label = r.button?.label ?: ""
                // Sending needs a non-blank address and no send in flight; whitespace alone keeps
                // the pill disabled.
                WidePill(label, true, !busy && st.refundAddress.isNotBlank()) {
                    engine.sendRefundAddressAsync()
                }

                // Always the height of a text line: the engine's notice, or
                // a waiting line while a send is in flight.
                Box(
                    modifier = Modifier.fillMaxWidth().height(32.dp).testTag("rentafen-refund-sheet-message").semantics {
                        // Only the engine's notice is given as the description; the waiting line
                        // is not.
                        contentDescription = st.refundNotice ?: ""
                    },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The engine's notice wins over the waiting line. With neither, the box stays
                    // empty but keeps its 32dp.
                    val notice = st.refundNotice ?: if (busy) "One moment" else null
                    if (notice != null) {
                        BasicText(
                            text = notice,
                            modifier = Modifier.a11yLive(),
                            style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f),
                            overflow = TextOverflow.Ellipsis, maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}
