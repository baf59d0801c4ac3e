/*
 * Turns an OperatorPayScreen into three pieces of the operator-pay UI: a plain mapping to an
 * AgreementCardView, a fixed-height safety strip, and a bottom sheet for recording when the
 * operator was paid. The card and strip read only the screen data. The sheet reads st.paidSheet
 * and st.opPay and never changes state itself. Each tap on it calls the engine: closePaidSheet,
 * pickPaidWhen or confirmOperatorPaidAsync. The two action keys are the identifiers placed on the
 * card's actions.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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

/**
 * These strings become the keys of the card's CardAction entries, so code that handles card taps
 * has to match them exactly.
 */
const val ACT_PAID = "operator_paid"
const val ACT_OPEN_AGREEMENT = "open_agreement"

/**
 * The strip keeps this height whatever the text length; longer text is cut by the three-line limit
 * and an ellipsis.
 */
val OPERATOR_SAFETY_HEIGHT: Dp = 56.dp
/**
 * The card's height is fixed, so the message box at the bottom gets whatever height the content
 * above it leaves.
 */
private val PAID_SHEET_HEIGHT: Dp = 396.dp

/**
 * Builds the agreement card for the operator-pay screen. The paid and
 * open-agreement actions appear only when the task is due and the engine
 * can note it paid; otherwise the card has no actions. While on hold, a
 * non-empty hold notice replaces the body.
 */
fun operatorPayCard(p: OperatorPayScreen): AgreementCardView {
    // Only the exact state "due" counts. A null state or any other string gives false, and then
    // the card has no actions even if canNotePaid is true.
    val amber = p.state == "due" && p.canNotePaid
    // A null state yields the key "operator_none" and a state of "due" yields "operator_due".
    // voice is false only for "told", so a null state still gives voice true.
    return AgreementCardView(
        key = "operator_${p.state ?: "none"}",
        eyebrow = p.eyebrow,
        title = p.title,
        body = if (p.hold && !p.holdNotice.isNullOrEmpty()) p.holdNotice else p.body,
        actions = if (amber) listOf(
            CardAction(ACT_PAID, p.paidLabel),
            CardAction(ACT_OPEN_AGREEMENT, p.openAgreementLabel),
        ) else emptyList(),
        voice = p.state != "told",
        note = p.nextLine,
    )
}

/** The pinned safety strip, shown only when the screen has safety text. */
@Composable
fun OperatorPaySafety(p: OperatorPayScreen?) {
    val facts = LocalVType.current
    // The strip returns without drawing anything when the screen is null, its safety text is null,
    // or the text is empty.
    val safety = p?.safety ?: return
    if (safety.isEmpty()) return
    Box(
        Modifier.fillMaxWidth().height(OPERATOR_SAFETY_HEIGHT).probe("operator-safety").padding(top = 12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        BasicText(safety, style = facts.sans(12.sp, V.t3, lh = 1.4f), maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The bottom sheet for noting the operator as paid: pick when it was paid
 * (defaults to "today"), then confirm. Taps are ignored while sending.
 */
@Composable
fun OperatorPaidSheet(engine: RentafenEngine, st: AppState) {
    val v = LocalVType.current
    val sh = st.paidSheet
    val p = st.opPay
    // Alpha runs toward 1 only while both the sheet state and the screen exist, using a 600 ms
    // tween, and it fades back to 0 when either becomes null.
    val alpha by animateFloatAsState(
        if (sh != null && p != null) 1f else 0f,
        motionTween(
            600,
            V.ease),
        label = "paid-sheet",
    )
    Box(Modifier.fillMaxSize().probe("paid-sheet").graphicsLayer { this.alpha = alpha }) {
        // The content stays composed during the fade-out, but only while p is non-null. If the
        // screen disappears, the content goes at once, with no fade.
        if (alpha > 0f && p != null) {
            // A null sheet state counts as not locked. While sending, the lock disables the scrim
            // close, the option segments and the confirm pill.
            val locked = sh?.sending == true
            Box(
                Modifier.fillMaxSize().background(V.scrim)
                    .scrimTaps { if (!locked) engine.closePaidSheet() },
            )
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = V.barHeight)
                    .height(PAID_SHEET_HEIGHT)
                    .probe("paid-sheet-card")
                    .graphicsLayer { translationY = (1f - alpha) * 24.dp.toPx() }
                    .clip(RoundedCornerShape(V.rSheet)).background(V.s1)
                    .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
                    .scrimTaps()
                    .padding(horizontal = 20.dp, vertical = 18.dp)
                    .testTag("rentafen-paid-sheet"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BasicText(p.sheetEyebrow.uppercase(), style = v.eyebrow(V.voice))
                Spacer(Modifier.height(8.dp))
                FitHeading(p.sheetHeadline, v.serif(24.sp), 18.sp)
                Spacer(Modifier.height(6.dp))
                // The fixed 76 dp box keeps the question and the options in the same place however
                // long the body is. The body itself is cut to four lines.
                Box(Modifier.fillMaxWidth().height(76.dp), contentAlignment = Alignment.TopStart) {
                    BasicText(
                        p.sheetBody,
                        style = v.sans(13.sp, V.t2, lh = 1.4f),
                        maxLines = 4, overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(8.dp))
                BasicText(
                    p.sheetQuestion,
                    style = v.sans(13.sp, V.t1, FontWeight.Medium, lh = 1.3f),
                    maxLines = 1,
                )
                Spacer(Modifier.height(8.dp))
                // The segmented choice of when it was paid.
                Row(
                    Modifier.fillMaxWidth().height(44.dp).probe("paid-when")
                        .clip(RoundedCornerShape(V.rPill))
                        .border(1.dp, V.line2, RoundedCornerShape(V.rPill)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each option is an equal-width segment. It is selected when its key matches
                    // whenKey, or "today" if no key is set; if no option has the key "today", none
                    // is highlighted at first.
                    p.options.forEach { o ->
                        val on = (sh?.whenKey ?: "today") == o.key
                        Box(
                            Modifier.weight(1f).fillMaxSize().testTag("rentafen-paid-when-${o.key}")
                                .background(if (on) V.t1 else Color.Transparent)
                                .clickable(enabled = !locked) { engine.pickPaidWhen(o.key) }
                                .semantics { contentDescription = o.label },
                            contentAlignment = Alignment.Center,
                        ) {
                            // A selected segment shows V.ink text on a V.t1 fill, and an
                            // unselected one shows V.t1 text on a transparent background.
                            BasicText(
                                o.label,
                                style = v.sans(14.sp, if (on) V.ink else V.t1, FontWeight.Medium, lh = 1.2f),
                                maxLines = 1,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                WidePill(
                    p.confirmLabel, primary = true, enabled = !locked,
                    onClick = { engine.confirmOperatorPaidAsync() },
                )
                // weight(1f) gives this box the height left over inside the fixed-height card, so
                // a notice never pushes the layout taller.
                Box(
                    Modifier.fillMaxWidth().weight(1f).probe("paid-sheet-message").padding(top = 8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The box shows nothing until the sheet state carries a notice. The notice
                    // goes through the a11yLive modifier and is cut to two lines.
                    sh?.notice?.let {
                        BasicText(
                            it, modifier = Modifier.a11yLive(),
                            style = v.sans(13.sp, V.t1, lh = 1.4f),
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
