/*
 * Renders the deposit fee screen: a header with a back chevron and route, a title, a card of fee
 * lines, a body that crossfades between payment explanation with actions and a receipt card, and a
 * safety note. Content is read from AppState (fee, homeTrip, feeBusy, feeNotice). Taps go back to
 * RentafenEngine through closeFee, payFee and saveFeeReceipt. Each block's height comes from the
 * constants below, so the blocks keep their bounds whatever the fee holds. openFeeLink is the
 * separate entry for links, sending the pay kind through an in-app tab.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.seq1.kit.ui.Kit
import net.seq1.kit.ui.motionTween

// FeeScreen.kt, the Deposit fee & payment screen: fixed-height, probe-tagged blocks, and a
// post-pay receipt that swaps the explain/actions content in place with a crossfade.

const val FEE_PAY = "brokerage_fee_pay"
const val FEE_RECEIPT = "brokerage_fee_receipt"

val FEE_LINE_HEIGHT = 52.dp
/**
 * At 52 dp per row this is 156 dp, and the card is clipped to that height, so a fee with more than
 * three lines loses the rows past the third.
 */
val FEE_SUMMARY_HEIGHT = FEE_LINE_HEIGHT * 3          // room for three line rows
val FEE_EXPLAIN_HEIGHT = 96.dp
/**
 * The body block is FEE_EXPLAIN_HEIGHT plus this, 96 + 156 = 252 dp, and both the unpaid layout
 * and the receipt card must fit inside it.
 */
val FEE_ACTIONS_HEIGHT = 156.dp
val FEE_SAFETY_HEIGHT = 56.dp

// Route a fee link: the pay link opens in the in-app tab and notifies the engine when the
// user returns; any other link opens externally.
fun openFeeLink(engine: RentafenEngine, platform: RentafenPlatform, kind: String?, url: String) {
    // securePayOpened runs before the tab opens, so the engine hears of the open first; the lambda
    // handed to InAppTab.open is what later calls feeReturnedAsync.
    if (kind == FEE_PAY) {
        engine.securePayOpened()
        InAppTab.open(platform, url) { engine.feeReturnedAsync() }
    } else {
        // A null kind also lands here, so only an exact FEE_PAY match uses the in-app tab.
        platform.openLink(url)
    }
}

@Composable
fun FeeScreenView(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    val fee = st.fee
    val trip = st.homeTrip
    // Null when there is no trip. If both place names are null the list is empty and joins to "".
    // A lone origin "A" gives just "A" with no arrow.
    val route = trip?.let {
        listOfNotNull(it.originName?.let { n -> placeName(n) }, it.destinationName?.let { n -> placeName(n) })
            .joinToString(" → ")
    }
    // The trailing Unit makes the lambda type () -> Unit instead of returning the Job, so it can
    // be passed straight as onClick; payFee runs in the composition's scope.
    val pay = { scope.launch { engine.payFee(platform) }; Unit }

    ScrollingScreen(
        screenTestTag = "fee",
        topContent = {
            Row(
                modifier = probe(Modifier.fillMaxSize().padding(horizontal = 16.dp), "fee-header"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back target is clipped to a circle before clickable, so the press ripple
                // stays round.
                Box(
                    modifier = Modifier.hitTarget(40.dp)
                        .clip(CircleShape)
                        .clickable { engine.closeFee() }
                        .semantics { contentDescription = "Back to the trip" },
                    contentAlignment = Alignment.Center,
                ) {
                    // Points are fractions of the canvas width, also used for y since the canvas
                    // is square. The tip sits at (30%, 50%) and the arms run to 70% across at 10%
                    // and 90% down, drawing a left-pointing chevron.
                    androidx.compose.foundation.Canvas(Modifier.size(18.dp)) {
                        val w = size.width; val s = 1.8.dp.toPx()
                        drawLine(
                            V.t2, Offset(w * 0.70f, w * 0.10f), Offset(w * 0.30f, w * 0.50f),
                            strokeWidth = s, cap = androidx.compose.ui.graphics.StrokeCap.Round,
                        )
                        drawLine(
                            V.t2, Offset(w * 0.30f, w * 0.50f), Offset(w * 0.70f, w * 0.90f),
                            strokeWidth = s, cap = androidx.compose.ui.graphics.StrokeCap.Round,
                        )
                    }
                }
                Spacer(Modifier.width(6.dp))
                // With no route or an empty one this reads just "Deposit"; otherwise e.g. "Deposit
                // · A → B", cut to one line with an ellipsis.
                BasicText(
                    text = listOfNotNull("Deposit", route?.takeIf { it.isNotEmpty() }).joinToString(" · "),
                    modifier = Modifier.weight(1f),
                    style = t.sans(15.sp, V.t2, FontWeight.Medium, lineHeight = 1.2f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        },
        headerHeight = 56.dp,
    ) {
        Spacer(Modifier.height(8.dp))
        Box(
            modifier = probe(Modifier.fillMaxWidth().height(44.dp), "fee-title"),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Falls back to "Deposit" when there is no fee or no title.
            BasicText(
                fee?.title ?: "Deposit", modifier = Modifier.a11yHeading(),
                style = t.serif(28.sp), maxLines = 1,
            )
        }
        Spacer(Modifier.height(12.dp))

        Column(
            modifier = probe(
                Modifier.fillMaxWidth().height(FEE_SUMMARY_HEIGHT),
                "fee-summary",
            )
                .clip(RoundedCornerShape(V.rCard))
                .background(V.s2),
        ) {
            // With no fee the list is empty and the card still draws at its full fixed height,
            // blank.
            val lines = fee?.lines.orEmpty()
            lines.forEachIndexed { i, l ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(V.line))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(FEE_LINE_HEIGHT - if (i > 0) 1.dp else 0.dp)
                        .padding(horizontal = 14.dp)
                        .testTag("rentafen-fee-line-${l.key}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label is dimmed to V.t3 only for "muted" lines; every other emphasis
                    // keeps V.t2.
                    BasicText(
                        l.label, modifier = Modifier.weight(1f),
                        style = t.sans(13.sp, if (l.emphasis == "muted") V.t3 else V.t2, lineHeight = 1.3f),
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(10.dp))
                    // A due text has any leading "Pay " removed and is appended: text "$40" with
                    // dueText "Pay by Friday" shows "$40 · by Friday". Colour follows emphasis:
                    // "voice" uses V.voice, "muted" uses V.t2 at normal weight, and anything else
                    // uses V.t1 at medium weight.
                    BasicText(
                        l.text + (l.dueText?.let { " · " + it.removePrefix("Pay ") } ?: ""),
                        style = t.sans(15.sp,
                            when (l.emphasis) { "voice" -> V.voice; "muted" -> V.t2; else -> V.t1 },
                            if (l.emphasis == "muted") FontWeight.Normal else FontWeight.Medium, lineHeight = 1.2f),
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // Swaps the explain/actions block for the receipt inside the same fixed bounds, crossfading over 240 ms.
        Crossfade(
            targetState = fee?.paid ?: false,
            animationSpec = motionTween(240),
            label = "fee-state",
        ) { paid ->
            Column(modifier = probe(Modifier.fillMaxWidth().height(FEE_EXPLAIN_HEIGHT + FEE_ACTIONS_HEIGHT), "fee-body")) {
                // The receipt shows only when paid and a receipt both exist; a paid fee without a
                // receipt falls back to the explanation and actions.
                if (paid && fee?.receipt != null) {
                    FeeReceiptCard(fee.receipt, onSave = { scope.launch { engine.saveFeeReceipt() } }, onDone = { engine.closeFee() })
                } else {
                    // Empty when there is no fee; at most five lines fit the 96 dp box before the
                    // ellipsis.
                    val explain = fee?.explain.orEmpty()
                    Box(Modifier.fillMaxWidth().height(FEE_EXPLAIN_HEIGHT), contentAlignment = Alignment.TopStart) {
                        BasicText(explain, style = t.sans(13.5.sp, V.t2, lineHeight = 1.45f), maxLines = 5, overflow = TextOverflow.Ellipsis)
                    }
                    Column(modifier = Modifier.fillMaxWidth().height(FEE_ACTIONS_HEIGHT)) {
                        // When pay isn't available, only the notice area below is drawn in this
                        // column.
                        if (fee?.payAvailable == true) {
                            // Wallet comes before card, and the first row present is drawn filled,
                            // so a null wallet label makes the card pill the filled one. Each pill
                            // and the bank-transfer row run the same pay action.
                            val wallet = fee.walletLabel(Kit.host.clientName)
                            val rows = listOfNotNull(wallet, fee.cardLabel)
                            rows.forEachIndexed { i, label ->
                                if (i > 0) Spacer(Modifier.height(10.dp))
                                // All pay controls are disabled while st.feeBusy is true.
                                WidePill(label, filled = i == 0, enabled = !st.feeBusy, onClick = pay)
                            }
                            Spacer(Modifier.height(12.dp))
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .hitTarget(null, 28.dp)
                                    .testTag("rentafen-fee-bank-transfer")
                                    .clickable(enabled = !st.feeBusy, onClick = pay),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A null lead still leaves a single space before the link text.
                                BasicText((fee.bankLead ?: "") + " ", style = t.sans(12.5.sp, V.t3, lineHeight = 1.3f))
                                BasicText(
                                    fee.bankLink ?: "", style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f)
                                        .copy(textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // weight(1f) gives the notice whatever height the 156 dp column has left
                        // after the pills and bank row, or the whole column when pay isn't shown.
                        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                            val notice = st.feeNotice
                            if (notice != null) {
                                BasicText(
                                    notice, modifier = Modifier.a11yLive(),
                                    style = t.sans(12.5.sp, V.t2, lineHeight = 1.35f),
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }

        // The safety note sits below the body in both states; it is empty when there is no fee.
        Box(
            modifier = probe(Modifier.fillMaxWidth().height(FEE_SAFETY_HEIGHT), "fee-safety"),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicText(
                fee?.safety.orEmpty(), style = t.sans(12.sp, V.t3, lineHeight = 1.4f),
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun FeeReceiptCard(r: FeeReceipt, onSave: () -> Unit, onDone: () -> Unit) {
    val t = LocalVType.current
    // 240 dp, 12 dp shorter than the 252 dp body it replaces, leaving a gap below it inside the
    // body's bounds.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(FEE_EXPLAIN_HEIGHT + FEE_ACTIONS_HEIGHT - 12.dp)
            .testTag("rentafen-fee-receipt")
            .clip(RoundedCornerShape(V.rCard))
            .background(V.s2)
            .padding(16.dp),
    ) {
        BasicText(r.title.uppercase(), style = t.eyebrow(V.voice))
        Spacer(Modifier.height(8.dp))
        BasicText(r.headline, style = t.sans(17.sp, V.t1, FontWeight.Medium, lineHeight = 1.25f), maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(8.dp))
        BasicText(r.body, style = t.sans(13.sp, V.t2, lineHeight = 1.4f), maxLines = 3, overflow = TextOverflow.Ellipsis)
        // The weighted spacer takes the card's spare height, pinning the actions to its bottom
        // edge however short the text is.
        Spacer(Modifier.weight(1f))
        // Save is offered only when the receipt is available; Done is always present.
        val cards = listOfNotNull(
            if (r.available) CardAction("save", r.saveLabel) else null,
            CardAction("done", "Done"),
        )
        // Any key other than "save" is treated as Done and closes the fee screen.
        CardActions(cards, topPadding = 0.dp) { k, _ -> if (k == "save") onSave() else onDone() }
    }
}
