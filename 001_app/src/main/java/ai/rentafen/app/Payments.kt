/*
 * Builds the Home payments card and the animated slot that holds it. The slot composes only once
 * the journey has reached the fee stage. It asks homePayments for a payload and hands it to
 * PaymentsCard, which draws payment rows with PaymentRowLine and receipt pills with ReceiptChip.
 * The layout constants feed both the rendered block heights and paymentsCardHeight, so the slot's
 * animated target matches what the card actually measures. A tapped pill is passed back to the
 * engine with the platform.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

// The Payments detail card on Home: a block of up to three payment rows and, when
// any receipts are available, a second block of receipt chips. It is shown once the
// home journey has reached the "fee" stage; the slot height animates between a
// loading placeholder and the card's content-driven height.

/// Verification sentinel for this file.
const val PAYMENTS_VERIFY = "RENTAFEN-APP-PAYMENTS-CARD-2026-11-23"

/**
 * Each block height below is a fixed slot, so the card's height can be computed from its rows and
 * receipts without measuring anything.
 */
private val PAY_EYEBROW = 34.dp
private val PAY_CHIP = 36.dp
private val PAY_GAP = TRIP_GAP
private val PAY_RECEIPTS_TITLE = 30.dp
/// Height of one payment row.
internal val PAY_ROW = 52.dp
/**
 * Rows past this count are dropped both when drawing and when sizing.
 */
private const val PAY_ROWS = 3
/**
 * Used only for the largest possible height; shownReceipts caps the pills at four, which fills
 * these two rows of two.
 */
private const val PAY_CHIP_ROWS = 2
/**
 * Largest card: three rows plus two chip rows. The first 8.dp is the rows block's bottom padding
 * and the 14.dp is the receipts block's bottom padding.
 */
internal val PAYMENTS_CARD_HEIGHT: Dp =
    PAY_EYEBROW + PAY_ROW * PAY_ROWS + 8.dp + PAY_GAP + PAY_RECEIPTS_TITLE +
        PAY_CHIP * PAY_CHIP_ROWS + 8.dp + 14.dp
/**
 * The rows block with three rows and no receipts block, kept as the slot's height while no payload
 * is available.
 */
internal val PAYMENTS_LOADING_HEIGHT: Dp = PAY_EYEBROW + PAY_ROW * PAY_ROWS + 8.dp

/** Whether the journey has reached the fee stage. */
internal fun paymentsShown(j: JourneyView?): Boolean =
    j != null && j.index >= JOURNEY_STAGES.indexOf("fee")

/**
 * Home's payments, only once the journey has reached the fee stage and only when
 * they belong to the trip Home shows.
 */
internal fun AppState.homePayments(): PaymentsView? {
    // A payload with no trip id is not tied to any trip, so it passes the next check.
    val p = payments ?: return null
    // If the payload names a trip but Home has no trip, homeTrip?.id is null, so the ids differ
    // and nothing is shown.
    if (p.tripId != null && p.tripId != homeTrip?.id) return null
    if (!paymentsShown(homeJourney)) return null
    return p
}

/**
 * Unknown states get t1, the same colour as "done".
 */
@Composable
internal fun paymentStateColour(state: String): Color = when (state) {
    "due" -> V.signal
    "told" -> V.voice
    "done" -> V.t1
    else -> V.t1
}

/**
 * Four is two chips per row across PAY_CHIP_ROWS rows.
 */
internal fun PaymentsView.shownReceipts(): List<PaymentReceipt> = receipts.filter { it.available }.take(4)

/** Card height for this payload, used by the animated slot. */
internal fun paymentsCardHeight(p: PaymentsView): Dp {
    // The row count is clamped to 1..3, while the card itself draws zero rows for an empty list.
    val payRows = (p.rows.size.coerceIn(1, PAY_ROWS))
    val receipts = p.shownReceipts().size
    val receiptLines =
        if (receipts == 0) 0.dp else PAY_GAP + PAY_RECEIPTS_TITLE + PAY_CHIP * ((receipts + 1) / 2) + 14.dp
    // Two rows and no receipts give 34 + 104 + 8 = 146 dp.
    return PAY_EYEBROW + PAY_ROW * payRows + 8.dp + receiptLines
}

/**
 * Animated slot: composes nothing before the fee stage, then fades the card in and
 * animates its height between the loading placeholder and the card height.
 */
@Composable
internal fun PaymentsSlot(engine: RentafenEngine, st: AppState, platform: RentafenPlatform?) {
    // Before the fee stage nothing is composed, so no animation state exists yet.
    if (!paymentsShown(st.homeJourney)) return
    val p = st.homePayments()
    // Alpha goes to 0 when homePayments returns null, for example after a trip mismatch, leaving
    // an empty loading-height slot.
    val a by animateFloatAsState(
        targetValue = if (p != null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "payments",
    )
    val h by animateDpAsState(
        targetValue = if (p != null) paymentsCardHeight(p) else PAYMENTS_LOADING_HEIGHT,
        animationSpec = motionTween(240, V.ease),
        label = "payments-height",
    )
    // The height is animated and the content is clipped, so the card is revealed or hidden
    // gradually instead of jumping.
    Column(Modifier.fillMaxWidth().height(h).clipToBounds().probe("payments-slot")) {
        // unbounded = true lets the card measure at its natural height even while the animated
        // slot is shorter; the excess is clipped from the bottom.
        Box(Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, true).graphicsLayer { alpha = a }) {
            if (p != null) PaymentsCard(engine, p, platform)
        }
    }
}

/** Two physical paper blocks; only the first has the hairline row dividers. */
@Composable
internal fun PaymentsCard(engine: RentafenEngine, p: PaymentsView, platform: RentafenPlatform?) {
    val t = LocalVType.current
    val shape = RoundedCornerShape(V.rCard)
    Column(Modifier.fillMaxWidth().probe("payments-card")) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(V.s1)
                .border(1.dp, V.line, shape)
                .padding(horizontal = 14.dp)
                .padding(bottom = 8.dp),
        ) {
            // The eyebrow box and the rows below it add up to the PAY_EYEBROW + PAY_ROW * n + 8.dp
            // used by paymentsCardHeight.
            Box(Modifier.fillMaxWidth().height(PAY_EYEBROW), contentAlignment = Alignment.BottomStart) {
                BasicText(
                    p.title.uppercase(),
                    modifier = Modifier.padding(bottom = 6.dp).a11yHeading(),
                    style = t.eyebrow(V.voice),
                    maxLines = 1,
                )
            }
            p.rows.take(PAY_ROWS).forEachIndexed { index, r ->
                Box(Modifier.fillMaxWidth().height(PAY_ROW)) {
                    // The divider sits at the top edge of every row after the first, overlapping
                    // that row rather than adding height.
                    if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(V.line))
                    PaymentRowLine(r)
                }
            }
        }
        // This is the same filtered list that paymentsCardHeight counts, so drawn and computed
        // heights agree.
        val shown = p.shownReceipts()
        if (shown.isNotEmpty()) {
            Spacer(Modifier.height(PAY_GAP))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(V.s1)
                    .border(1.dp, V.line, shape)
                    .padding(horizontal = 14.dp)
                    .padding(bottom = 14.dp)
                    .probe("payments-receipts"),
            ) {
                Box(Modifier.fillMaxWidth().height(PAY_RECEIPTS_TITLE), contentAlignment = Alignment.BottomStart) {
                    BasicText(
                        p.receiptsTitle,
                        modifier = Modifier.padding(bottom = 6.dp),
                        style = t.sans(13.sp, V.t3, lineHeight = 1.3f),
                        maxLines = 1,
                    )
                }
                // Each pass lays out one pair: receipt indices row * 2 and row * 2 + 1.
                for (row in 0 until (shown.size + 1) / 2) {
                    // From the second row on, the 4.dp top padding sits inside PAY_CHIP, and chips
                    // are PAY_CHIP - 4.dp tall, so each row stays exactly PAY_CHIP high.
                    Row(
                        Modifier.fillMaxWidth().height(PAY_CHIP).padding(top = if (row > 0) 4.dp else 0.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (c in 0 until 2) {
                            // With an odd count the last index is missing; the empty weighted box
                            // keeps the final chip at half width.
                            val r = shown.getOrNull(row * 2 + c)
                            Box(Modifier.weight(1f).height(PAY_CHIP - 4.dp)) {
                                if (r != null) ReceiptChip(r) { engine.openPaymentReceipt(r, platform) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One payment line: label and sub on the left, the amount on the right. */
@Composable
private fun PaymentRowLine(r: PaymentRow) {
    val t = LocalVType.current
    // A row's state picks the amount colour only; the label and sub keep fixed colours.
    val colour = paymentStateColour(r.state)
    // Done rows carry a tick after the amount; the total row keeps the done colour
    // but gets no tick.
    val tick = r.state == "done" && r.key != "total"
    // Screen readers get the label, amount and sub as one description.
    Row(
        Modifier
            .fillMaxWidth()
            .height(PAY_ROW)
            .testTag("rentafen-payments-row-${r.key}")
            .semantics { contentDescription = "${r.label}, ${r.amount}, ${r.sub}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the left column take the remaining width, so a long label or sub is
        // ellipsised instead of pushing the amount off.
        Column(Modifier.weight(1f)) {
            BasicText(
                r.label,
                style = t.sans(
                    15.sp,
                    V.t1,
                    weight = if (r.strong) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = 1.25f,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            BasicText(
                r.sub,
                modifier = Modifier.testTag("rentafen-payments-sub-${r.key}"),
                style = t.sans(12.sp, V.t3, lineHeight = 1.3f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(10.dp))
        // Without the tick, a total row looks like any other done row apart from the strong
        // weight.
        BasicText(
            r.amount + if (tick) " ✓" else "",
            style = t.sans(
                14.sp,
                colour,
                weight = if (r.strong) FontWeight.SemiBold else FontWeight.Medium,
                lineHeight = 1.25f,
            ),
            maxLines = 1,
        )
    }
}

/** A tappable receipt pill. */
@Composable
private fun ReceiptChip(r: PaymentReceipt, onTap: () -> Unit) {
    val t = LocalVType.current
    val shape = RoundedCornerShape(V.rPill)
    // The height matches the weighted box it sits in within PaymentsCard.
    Box(
        Modifier
            .fillMaxWidth()
            .height(PAY_CHIP - 4.dp)
            .clip(shape)
            .border(1.dp, V.line2, shape)
            .clickable(
                onClickLabel = r.title,
                onClick = onTap,
            )
            .testTag("rentafen-payments-receipt-${r.kind}")
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A long title is cut to one ellipsised line so the pill never grows past its fixed
        // height.
        BasicText(
            r.title,
            style = t.sans(13.sp, V.t1, weight = FontWeight.Medium, lineHeight = 1.2f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
