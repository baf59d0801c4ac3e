/*
 * Builds the agreement card on the home screen and the bottom sheet where a client adds a signed
 * copy of the agreement. agreementCard maps the agreement's state string, fee flags and the read
 * flag to the words and actions of one card. AgreementCard renders that card, or the operator
 * payment card once signed, and launches runAgreementAction in a coroutine for whichever action is
 * tapped. SignedCopySheet is driven by st.signedCopy: it fades in when that value is non-null and
 * sends each scan, pick, preview and send through the engine. Every control is locked while
 * sending is true.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween
import net.seq1.kit.ui.reduceMotion

/**
 * The agreement card and the sheet for adding a signed copy of the agreement.
 */

/** Same height as the stage cards. */
val AGREEMENT_CARD_HEIGHT = STAGE_CARD_HEIGHT
/** Fixed height of the card's body slot. */
private val AGREEMENT_BODY_HEIGHT = 80.dp
/** Fixed height of the signed-copy sheet, so its rows never re-measure as the status changes. */
private val SIGNED_COPY_SHEET_HEIGHT = 500.dp

/** Action keys. */
const val ACT_READ = "read_and_sign"
/**
 * Offered on the fee card, both when a fee card is supplied and in the fallback words.
 */
const val ACT_PAY_FEE = "pay_fee"
/**
 * Offered only on the "ready_read" card, which needs the agreement read for the home trip and
 * canAddSignedCopy both true.
 */
const val ACT_ADD_COPY = "add_signed_copy"

/**
 * Chooses the agreement card's words and actions for the agreement state.
 * [read] is whether the agreement was already read for the home trip.
 */
fun agreementCard(a: AgreementView, read: Boolean): AgreementCardView = when (a.state) {
    "preparing" -> if (!a.feeDue) AgreementCardView(
        "preparing",
        "Agreement being prepared",
        "The operator is preparing your agreement",
        "Your agreement is made out in your name with the operator. We will tell you here as soon as it is ready for you to read.",
        emptyList(),
    ) else a.feeCard?.let { c ->
        AgreementCardView(
            "fee",
            c.eyebrow,
            c.title,
            c.body,
            listOf(
                CardAction(ACT_PAY_FEE, c.payLabel),
                CardAction("fee_question", c.questionLabel, c.questionWords),
            ),
        )
    } ?: AgreementCardView(
        // Fallback words when no fee card is given.
        "fee",
        "Deposit",
        "Your aircraft is confirmed",
        "Next is your deposit, part of the price we quoted, not an extra. Paying it releases your agreement to read and sign.",
        listOf(
            CardAction(ACT_PAY_FEE, "Pay deposit"),
            CardAction("fee_question", "What it covers", "What is the deposit for?"),
        ),
    )

    "signed" -> AgreementCardView(
        "signed",
        "Signed",
        "Your agreement is in place",
        "Signed by you and the operator. The flight price is paid to the operator as your agreement sets out.",
        listOf(CardAction("pay_operator", "How to pay the operator", "How do I pay the operator?")),
    )

    "ready" -> {
        // This return leaves agreementCard itself, not just the branch. For example, read = true
        // with canAddSignedCopy = false falls through to the plain "ready" card. That card offers
        // "Read and sign" again instead of the upload.
        if (read && a.canAddSignedCopy) return AgreementCardView(
            "ready_read",
            "Ready to sign",
            "Signed it? Add your signed copy",
            "A photo of each page, or the PDF you signed. It goes only to your broker and the operator. Email still works too.",
            listOf(
                CardAction(ACT_ADD_COPY, "Add your signed copy"),
                CardAction(ACT_READ, "Read again"),
            ),
        )
        // A supplied readyBody replaces only the body text; the eyebrow, title and actions stay
        // fixed.
        val readyBody = a.readyBody
            ?: "The agreement is between you and the operator. It sets out how and when to pay them, and the cancellation terms. Read it in full before you sign."
        // Without signing, only the question is offered.
        AgreementCardView(
            "ready",
            "Ready to sign",
            "Your agreement is ready to read",
            readyBody,
            if (a.canSign) listOf(
                CardAction(ACT_READ, "Read and sign"),
                CardAction("agreement_question", "Ask a question", "I have a question about my agreement"),
            ) else listOf(
                CardAction(
                    "agreement_question",
                    "Ask a question",
                    "I have a question about my agreement",
                ),
            ),
            null,
        )
    }

    "checking" -> AgreementCardView(
        "checking",
        "Checking availability",
        "We are confirming your aircraft",
        "The operator is checking the aircraft and crew for your date. Nothing is booked yet, and your other options stay open until you sign.",
        emptyList(),
        CardAction("change_choice", "Change my choice", "I would like to change my choice"),
    )

    // Any other state: the client's signed copy is being checked.
    else -> AgreementCardView(
        "being_checked",
        "Your signed copy is being checked",
        "Thank you, we have your copy",
        "We check it with the operator before we confirm anything. Nothing more to do for now.",
        emptyList(),
        voice = false,
    )
}

/**
 * Opens in-app e-signing when the signing route asks for it, else the agreement document.
 */
suspend fun readAndSign(engine: RentafenEngine, platform: RentafenPlatform) {
    // A null signing route, or a missing "route" entry, gives a null route here. That fails the
    // check below, so the agreement document is opened.
    val route = engine.signingRoute()?.str("route")
    // Only the exact in-app value opens e-signing; every other route value falls back to the
    // document.
    if (route != SIGNING_ROUTE_IN_APP) {
        engine.openDocument("agreement")
        return
    }
    engine.openEsign()
}

/** The signing route value that asks for in-app e-signing. */
const val SIGNING_ROUTE_IN_APP = "in_app_esign"

/**
 * The agreement card for the home trip, with the operator payment safety line
 * under it once the agreement is signed.
 */
@Composable
fun AgreementCard(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
    a: AgreementView,
) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // False when there is no home trip. Otherwise true only if that trip's id is in agreementRead.
    val read = st.homeTrip?.id?.let { st.agreementRead.contains(it) } ?: false
    // After signing, the operator payment card takes the card's place when there is one.
    val opPay = st.opPay
    // operatorPayCard may return null, in which case the elvis falls back to the agreement card.
    // The whole elvis is the if-branch, so an unsigned agreement always gets agreementCard.
    val card = if (a.signed && opPay != null) operatorPayCard(opPay) ?: agreementCard(a, read)
    else agreementCard(a, read)
    // The launched coroutine belongs to the composition's scope, so it is cancelled if this card
    // leaves the composition before the action finishes.
    val act: (String, String) -> Unit = { key, words -> scope.launch { runAgreementAction(key, engine, platform, words) } }
    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier.fillMaxWidth().height(AGREEMENT_CARD_HEIGHT).probe("agreement-card")
                .clip(RoundedCornerShape(V.rCard)).background(V.s1)
                .border(1.dp, V.line, RoundedCornerShape(V.rCard)),
        ) {
            // During the 240 ms fade both the old and the new card are drawn. The content must
            // read from c, not from card, or the outgoing card would show the new words.
            Crossfade(
                targetState = card,
                animationSpec = motionTween(240, V.ease),
                label = "agreement-state",
            ) { c ->
                Column(
                    Modifier.fillMaxSize().padding(16.dp).testTag("rentafen-agreement-${c.key}"),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Only cards with voice set to false, such as "being_checked", draw the
                    // eyebrow in the muted t3 colour.
                    BasicText(
                        c.eyebrow.uppercase(),
                        style = t.eyebrow(if (c.voice) V.voice else V.t3),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))
                    BasicText(
                        c.title,
                        style = t.serif(21.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Fixed-height body slot, so every card keeps the same layout.
                    Box(
                        Modifier.fillMaxWidth().height(AGREEMENT_BODY_HEIGHT),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Longer bodies are cut at four lines with an ellipsis inside the fixed
                        // 80dp slot. The text never pushes the actions down.
                        BasicText(
                            c.body,
                            style = t.sans(13.5.sp, V.t2, lineHeight = 1.45f),
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Takes whatever height is left in the fixed-height card, so the foot row sits
                    // at the bottom whatever the body length.
                    Spacer(Modifier.weight(1f))
                    // The foot shows at most one thing: actions first, then the meta link, then
                    // the note. The "checking" card has no actions but a meta action, so it gets a
                    // MetaLine. The plain "ready" card passes null for meta.
                    if (c.actions.isNotEmpty()) {
                        CardActions(c.actions, top = 0.dp, onAction = act)
                    } else c.meta?.let {
                        // The "Your choice is saved · " lead is added only for the "checking"
                        // card; other meta lines show the link alone.
                        MetaLine(if (c.key == "checking") "Your choice is saved · " else "", it) { act(it.key, it.words) }
                    } ?: c.note?.let { NoteLine(it) }
                }
            }
        }

        // The operator payment safety line under a signed agreement.
        if (a.signed) OperatorPaySafety(opPay)
    }
}

/** A fixed-height note line at the foot of the card. */
@Composable
private fun NoteLine(text: String) {
    val t = LocalVType.current
    // Fixed at 36dp, the same height as MetaLine's target. The foot row is the same height
    // whichever one is shown.
    BasicText(
        text,
        modifier = Modifier.fillMaxWidth().height(36.dp).testTag("rentafen-agreement-note"),
        style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * A lead text followed by one link-styled action; the whole row is the tap target.
 */
@Composable
private fun MetaLine(lead: String, action: CardAction, onClick: () -> Unit) {
    val t = LocalVType.current
    // The test tag is built from the action label, so changing a label's words changes its tag.
    Row(
        Modifier.fillMaxWidth().hitTarget(null, 36.dp).testTag("rentafen-meta-${tagSlug(action.label)}")
            .clickable(onClick = onClick)
            .semantics { contentDescription = action.label },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty lead is left out entirely, so the link starts at the row's left edge.
        if (lead.isNotEmpty()) BasicText(
            lead,
            style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f),
            maxLines = 1,
        )
        BasicText(
            action.label,
            style = t.sans(12.5.sp, V.link, FontWeight.Medium, lineHeight = 1.3f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The sheet for adding a signed copy of the agreement: scan or photograph the
 * pages, or pick a file, then preview and send it.
 */
@Composable
fun SignedCopySheet(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val sc = st.signedCopy
    // p runs from 0 to 1 over 600 ms when signedCopy becomes non-null, and back to 0 when it is
    // cleared. Both the fade and the slide are driven from p.
    val open = sc != null
    val p by animateFloatAsState(
        if (open) 1f else 0f, animationSpec = motionTween(600, V.ease),
        label = "signed-copy")
    Box(
        Modifier.fillMaxSize().probe("signed-copy").graphicsLayer { alpha = p },
    ) {
        // Once the close animation reaches 0, nothing is composed, so a closed sheet draws nothing
        // and takes no taps. During the fade-out sc is already null, so every row shows its empty,
        // disabled state.
        if (p <= 0f) return@Box
        // Treated as not sending when there is no signed-copy state.
        val inFlight = sc?.sending ?: false
        // Tapping the dimmed backdrop closes the sheet, but only while nothing is being sent.
        Box(
            Modifier.fillMaxSize().background(V.scrim)
                .scrimTaps { if (!inFlight) engine.closeSignedCopy() },
        )
        // The card rises 24dp as it fades in: at p = 0.5 it is 12dp below its resting place, at p
        // = 1 it is in place.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = V.barHeight)
                .height(SIGNED_COPY_SHEET_HEIGHT).probe("signed-copy-card")
                .graphicsLayer { translationY = (1f - p) * 24.dp.toPx() }
                .clip(RoundedCornerShape(V.rSheet)).background(V.s1)
                .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
                .scrimTaps()
                .semantics {
                    paneTitle = "Add your signed copy"
                    // Closing is refused while the copy is being sent.
                    dismiss("Close") {
                        // The action reports true even when closing is refused during a send.
                        if (!inFlight) engine.closeSignedCopy(); true
                    }
                }
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            BasicText(
                "SIGNED ON PAPER",
                style = t.eyebrow(V.voice),
            )
            Spacer(Modifier.height(8.dp))
            BasicText(
                "Add your signed copy",
                style = t.serif(24.sp), maxLines = 1,
                modifier = Modifier.a11yHeading(),
            )
            Spacer(Modifier.height(6.dp))
            BasicText(
                "A clear photo of every page, or the PDF you signed. It goes only to your broker and the operator.",
                modifier = Modifier.height(56.dp),
                style = t.sans(13.sp, V.t2, lineHeight = 1.4f),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
            // Scanning is offered until a PDF is the copy; a scan may add up to 12 pages in all.
            val scanner = platform.pageScanner
            // A pending rescan takes priority over the scanner's presence when choosing the label.
            val scanLabel = when {
                sc?.rescan == true -> "Scan again"
                scanner != null -> "Scan the pages"
                else -> "Take photos of the pages"
            }
            PickRow(
                scanLabel,
                enabled = (scanner != null || platform.canScanDocument) && !inFlight && sc?.pdf == null,
            ) {
                if (scanner != null) {
                    // The scanner is asked only for the pages still free under 12. With 5 pages
                    // held it may return up to 7; with no pages list it may return 12. Scanner
                    // notices go to signedCopyNotice for the message slot.
                    scanner.scan(12 - (sc?.pages?.size ?: 0), { pages ->
                        engine.addScannedPages(pages)
                    }) { notice -> engine.signedCopyNotice(notice) }
                } else {
                    // Without a page scanner, scanning goes through openScan with the document
                    // kind instead.
                    openScan(platform, engine, ScanKind.DOCUMENT)
                }
            }
            PickRow(
                "Choose a PDF or photo", platform.canPickSignedCopy && !inFlight,
            ) { platform.pickSignedCopy({ bytes -> engine.addSignedCopyFile(bytes) }) { } }
            PickRow(
                "Preview before sending", (sc?.count ?: 0) > 0 && !inFlight,
            ) { engine.previewSignedCopyAsync() }
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth().height(22.dp).probe("signed-copy-count"),
                contentAlignment = Alignment.CenterStart,
            ) {
                // A chosen PDF takes priority over the page count in the wording. The text colour
                // still follows n, so it turns strong only when count is above zero.
                val n = sc?.count ?: 0
                BasicText(
                    when {
                        sc?.pdf != null -> "Your signed PDF is ready to send"
                        // Singular and plural wording: n = 1 gives "1 page", n = 3 gives "3
                        // pages".
                        n == 1 -> "1 page ready to send"
                        n > 1 -> "$n pages ready to send"
                        else -> "Nothing added yet"
                    },
                    style = t.sans(12.5.sp, if (n > 0) V.t1 else V.t3, lineHeight = 1.3f),
                    maxLines = 1,
                )
            }
            Spacer(Modifier.height(8.dp))
            WidePill(
                if (inFlight) "Sending…" else "Send to the team",
                true,
                !inFlight && (sc?.count ?: 0) > 0,
            ) { engine.sendSignedCopyAsync() }

            // The message slot takes the remaining height, so the layout does not shift.
            Spacer(Modifier.height(10.dp))
            // Always composed and only hidden when idle, so showing it during a send does not move
            // the message below.
            ProgressLine(active = inFlight)
            Box(
                Modifier.fillMaxWidth().weight(1f).probe("signed-copy-message").padding(top = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // While sending, the fixed sending text replaces any notice. A null notice leaves
                // the slot empty but keeps its height.
                val msg = when {
                    inFlight -> "Sending securely. Keep the app open for a moment."
                    else -> sc?.notice
                }
                msg?.let {
                    BasicText(
                        it,
                        // Announced by screen readers when it appears.
                        modifier = Modifier.a11yLive(),
                        style = t.sans(
                            13.sp, if (sc?.error == true && !inFlight) V.t1 else V.t2,
                            lineHeight = 1.4f,
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * A full-width picker row: label left, muted chevron right, a hairline rule
 * along its top. The whole row is the target; disabled rows dim to 40% and
 * ignore taps.
 */
@Composable
private fun PickRow(label: String, enabled: Boolean, onClick: () -> Unit) {
    val t = LocalVType.current
    // A disabled row stays visible at 40% alpha with its clickable turned off. Its height and tag
    // do not change with the enabled state.
    Row(
        Modifier.fillMaxWidth().height(52.dp).testTag("rentafen-pick-${tagSlug(label)}")
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .drawBehind {
                // The rule is drawn at y = 0, across the row's top edge, one dp thick.
                drawLine(V.line, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            label,
            style = t.sans(14.5.sp, V.t1, FontWeight.Medium, lineHeight = 1.25f),
            maxLines = 1,
        )
        BasicText(
            "›",
            style = t.sans(18.sp, V.t3, lineHeight = 1.0f),
        )
    }
}

/** A 3dp track whose bar sweeps while sending; the bar stays put when motion is reduced. */
@Composable
private fun ProgressLine(active: Boolean) {
    val reduce = reduceMotion()
    val track = rememberInfiniteTransition(label = "signed-copy-progress")
    // x runs from 0 to 1 every 1200 ms at constant speed, then jumps back to 0 and repeats.
    val x by track.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "x",
    )
    Box(
        Modifier.fillMaxWidth().height(3.dp).probe("signed-copy-progress")
            .clip(RoundedCornerShape(2.dp)).background(V.line),
    ) {
        Box(
            Modifier.fillMaxWidth(0.4f).height(3.dp)
                .graphicsLayer {
                    // Inside graphicsLayer, size is the bar's own width, which is 0.4 of the
                    // track, so dividing by 0.4 gives the track width. At x = 0 the offset is −0.4
                    // track, just off the left. At x = 1 it is a full track, off the right. At x =
                    // 0.5 the bar starts 0.3 of the way across, and the track's clip hides the
                    // overflow. With reduced motion the bar sits at the left 40%.
                    translationX = if (reduce) 0f else (x * 1.4f - 0.4f) * size.width / 0.4f
                    // When idle the bar is only made transparent; the transition keeps running
                    // underneath.
                    alpha = if (active) 1f else 0f
                }
                .background(V.voice),
        )
    }
}
