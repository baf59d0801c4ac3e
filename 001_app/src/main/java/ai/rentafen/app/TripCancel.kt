package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

// Exit link kinds, as carried in the third slot of `TripCancelView.exitLink`.
const val EXIT_CANCEL = "cancel"
const val EXIT_WITHDRAW = "withdraw"

// Maximum length of a cancellation note.
const val MAX_CANCEL_NOTE = 500

// Design-token heights shared across the sheets and the exit row.
val EXIT_ROW_HEIGHT = 44.dp
private val CANCEL_SHEET_HEIGHT = 420.dp
private val WITHDRAW_SHEET_HEIGHT = 340.dp
private val TERMS_BOX_HEIGHT = 208.dp

// Whether the slot card shows: a cancellation request exists or the RSVP was withdrawn.
fun TripCancelView.slotCard(): Boolean = request != null || withdraw?.withdrawn == true

// Whether the paid-booking self-cancel block shows (from the "signed" stage on).
fun cancellationShown(j: JourneyView?): Boolean =
    j != null && j.index >= JOURNEY_STAGES.indexOf("signed")

@Composable
fun TripExitRow(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    // Only the home trip's exit link; a cancel link waits until the cancellation block shows.
    val exitLink = st.tripCancel
        ?.takeIf { tc -> tc.tripId == null || tc.tripId == st.homeTrip?.id }
        ?.exitLink
        ?.takeIf { link ->
            !(link.third == EXIT_CANCEL && !cancellationShown(st.homeJourney))
        }
    // Height and alpha follow whether there is a link to show.
    val expandProgress by animateFloatAsState(
        targetValue = if (exitLink != null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "exit-row",
    )
    // Height scales with the animation progress, e.g. 0.5 gives 22dp, and clipping keeps the
    // full-height content from drawing past the shrinking row. When the link goes away, the
    // content is dropped at once and only an empty row collapses.
    Row(
        Modifier
            .fillMaxWidth()
            .height(EXIT_ROW_HEIGHT * expandProgress)
            .clipToBounds()
            .probe("trip-exit-row")
            .graphicsLayer { alpha = expandProgress },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (exitLink != null) {
            // The triple holds the lead-in text, the link label and the kind.
            val (lead, link, kind) = exitLink
            // An empty lead-in adds no text and no trailing space.
            if (lead.isNotEmpty()) {
                BasicText(
                    "$lead ",
                    style = t.sans(13.sp, V.t3, lineHeight = 1.3f),
                    maxLines = 1,
                )
            }
            // The tap target keeps the full row height even while the row is animating, so it is
            // clipped rather than squeezed. Withdraw links open the withdraw sheet directly, and
            // any other kind goes through openCancelAsync. The test tag ends with the kind, such
            // as "rentafen-exit-cancel".
            Box(
                Modifier
                    .height(EXIT_ROW_HEIGHT)
                    .testTag("rentafen-exit-$kind")
                    .clickable(
                        onClickLabel = link,
                        onClick = { if (kind == EXIT_WITHDRAW) engine.openCancelSheet(EXIT_WITHDRAW) else engine.openCancelAsync() },
                    ),
                contentAlignment = Alignment.CenterStart,
            ) {
                BasicText(
                    link,
                    style = t.sans(
                        13.sp,
                        V.t2,
                        FontWeight.Medium,
                        1.3f,
                    ).copy(textDecoration = TextDecoration.Underline),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Trip-cancel UI.
 *
 *  - [TripCancelSlotCard] — in-body stage card: cancel requested (with a withdraw link)
 *    or request withdrawn (with a new-trip action).
 */

// ── Stage slot card (two stages) ──────────────────────────────────────────────
// Both stages share the same layout: eyebrow, one-line title, clamped body, then
//  - cancel requested — sent label + underlined withdraw link
//  - request withdrawn — a single new-trip action.
@Composable
fun TripCancelSlotCard(
    engine: RentafenEngine,
    st: AppState,
    v: TripCancelView,
) {
    val t = LocalVType.current
    val req = v.request
    // A withdraw record counts only once its withdrawn flag is set. If neither it nor a request is
    // present, the card shows empty text and no action row.
    val wd = v.withdraw?.takeIf { it.withdrawn }
    // Fixed card height; the body box takes the remaining space.
    Column(Modifier
        .fillMaxWidth().height(STAGE_CARD_HEIGHT).probe("stage-card")
        .clip(RoundedCornerShape(V.rCard))
        .background(V.s1)
        .border(1.dp, V.line, RoundedCornerShape(V.rCard))
        .padding(horizontal = 18.dp, vertical = 16.dp)
        .testTag(if (req != null) "rentafen-stage-cancel_requested" else "rentafen-stage-withdrawn")) {
        // Single-line uppercase eyebrow.
        BasicText((req?.eyebrow ?: wd?.doneEyebrow.orEmpty()).uppercase(),
            style = t.eyebrow(if (req != null) V.voice else V.t3),
            maxLines = 1)
        Spacer(Modifier.height(8.dp))
        // Title fitted to one line with a 17sp floor.
        FitLine(req?.title ?: wd?.doneTitle.orEmpty(), t.serif(22.sp), 17f)
        Spacer(Modifier.height(6.dp))
        // Body clamped to 4 lines with ellipsis.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            BasicText(req?.body ?: wd?.doneBody.orEmpty(),
                style = t.sans(13.5.sp, V.t2, lineHeight = 1.4f),
                maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        // When both a request and a withdrawal exist, the request stage wins, matching the
        // eyebrow, title, body and test tag above.
        if (req != null) {
            // Sent label + " · " followed by the underlined withdraw link.
            Row(Modifier.fillMaxWidth().height(32.dp), verticalAlignment = Alignment.CenterVertically) {
                // The separator is part of the label text, so it always sits directly before the
                // link.
                BasicText(req.sentLabel + " · ", style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f),
                    maxLines = 1)
                // The link is disabled while cancelBusy is set, so repeated taps cannot start a
                // second withdraw call before the first settles.
                Box(Modifier.hitTarget(null, 32.dp)
                        .testTag("rentafen-cancel-request-withdraw")
                        .clickable(enabled = !st.cancelBusy, onClickLabel = req.withdrawLabel) {
                            engine.withdrawCancelRequestAsync()
                        }, contentAlignment = Alignment.CenterStart) {
                    BasicText(req.withdrawLabel,
                        style = t.sans(12.5.sp, V.t1, FontWeight.Medium, lineHeight = 1.3f)
                            .copy(textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline),
                        maxLines = 1)
                }
            }
        } else if (wd != null) {
            // Withdrawn stage: a single new-trip action.
            CardActions(listOf(CardAction("new_trip", wd.doneAction)), top = 10.dp) { id, surface ->
                startNewTripFromSlot(engine, id, surface)
            }
        }
    }
}

/**
 * The guest-initiated cancel / withdraw sheet: full scrim + bottom sheet,
 * dismissable by scrim, the "Cancel" button and the back gesture, with the
 * action button anchored to the sheet's bottom. Cancel shows the sheet copy
 * with a note field and sends a cancel request; withdraw asks for a confirm
 * with a keep option.
 */
@Composable
fun CancelSheetOverlay(engine: RentafenEngine, st: AppState) {
    val v = LocalVType.current
    // Keeps the last kind so the sheet can still animate out once it is closed.
    var lastKind by remember { mutableStateOf<String?>(null) }
    // Written during composition, and only ever set to a kind, never back to null. After the sheet
    // closes it still holds the last kind, so the sheet keeps rendering while p fades to 0.
    st.cancelSheet?.let { lastKind = it }
    // While a request is busy the back gesture is not handled here. It is also not handled once
    // the sheet is closed.
    BackHandler(enabled = st.cancelSheet != null && !st.cancelBusy) { engine.closeCancelSheet() }
    // The animation runs over 600 ms, from 0 when closed to 1 when open. It drives both the fade
    // and the slide.
    val p by animateFloatAsState(
        targetValue = if (st.cancelSheet != null) 1f else 0f,
        animationSpec = motionTween(600, V.ease), label = "cancel-sheet",
    )
    // Nothing is drawn until a sheet has opened once. After that the outer box stays composed, and
    // p alone hides it.
    val sheet = lastKind ?: return
    // Without trip data nothing is drawn, even in the middle of a fade.
    val trip = st.tripCancel ?: return
    val busy = st.cancelBusy
    // Any kind other than "cancel" gets the withdraw height. The cancel sheet is 80 dp taller to
    // make room for the note field.
    val height = if (sheet == "cancel") CANCEL_SHEET_HEIGHT else WITHDRAW_SHEET_HEIGHT
    Box(modifier = Modifier.fillMaxSize().probe("cancel-sheet").graphicsLayer { alpha = p }) {
        // At p == 0 the scrim and card leave composition, so a closed sheet catches no taps.
        if (p > 0f) {
            Box(modifier = Modifier.fillMaxSize().background(V.scrim)
                .pointerInput(busy) { detectTapGestures { if (!busy) engine.closeCancelSheet() } })
            // The card slides by (1 - p) times its own height. For example, at p = 0.5 a 420 dp
            // card sits 210 dp below its resting place.
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 8.dp, vertical = V.barHeight).height(height).probe("cancel-sheet-card")
                    .graphicsLayer { translationY = (1f - p) * size.height }
                    .clip(RoundedCornerShape(V.rSheet)).background(V.s1)
                    .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
                    // Keeps taps on the card from reaching the scrim.
                    .pointerInput(Unit) {}
                    .padding(start = 20.dp, end = 20.dp, bottom = 18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(modifier = Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                    // While busy this control is disabled, like every other dismiss path in the
                    // card.
                    Box(modifier = Modifier.height(48.dp).testTag("rentafen-cancel-sheet-close").clickable(enabled = !busy, onClickLabel = "Cancel") { engine.closeCancelSheet() }.padding(end = 16.dp), contentAlignment = Alignment.CenterStart) {
                        BasicText(text = "Cancel", style = v.sans(15.sp, V.t2, FontWeight.Medium, 1.2f), maxLines = 1)
                    }
                }
                if (sheet == "cancel") {
                    val cd = trip.cancel?.sheet
                    // Missing sheet copy shows empty text rather than hiding rows, so the fixed
                    // heights below keep the layout the same.
                    BasicText(text = (cd?.eyebrow ?: "").uppercase(), style = v.eyebrow(V.voice), maxLines = 1)
                    Spacer(Modifier.height(8.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(30.dp), contentAlignment = Alignment.CenterStart) {
                        FitLine(cd?.headline ?: "", v.serif(22.sp), 16f)
                    }
                    Spacer(Modifier.height(8.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(60.dp).testTag("rentafen-cancel-sheet-body")) {
                        BasicText(text = cd?.body ?: "", style = v.sans(13.5.sp, V.t2, lineHeight = 1.4f), overflow = TextOverflow.Ellipsis, maxLines = 3)
                    }
                    Spacer(Modifier.height(10.dp))
                    AccountField(cd?.noteLabel ?: "", st.cancelNote, { note -> engine.setCancelNote(note) }, cd?.notePlaceholder ?: "", enabled = !busy)
                    Box(Modifier.weight(1f))
                    // The action button, anchored to the sheet's bottom by the weighted box above.
                    WidePill(cd?.sendLabel ?: "", true, enabled = !busy) { engine.sendCancelRequestAsync() }
                } else {
                    // Withdraw: a one-sentence confirm with confirm and keep buttons.
                    val wd = trip.withdraw
                    BasicText(text = (wd?.sheetEyebrow ?: "").uppercase(), style = v.eyebrow(V.voice), maxLines = 1)
                    Spacer(Modifier.height(8.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(30.dp), contentAlignment = Alignment.CenterStart) {
                        FitLine(wd?.sheetHeadline ?: "", v.serif(22.sp), 16f)
                    }
                    Spacer(Modifier.height(8.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(60.dp).testTag("rentafen-withdraw-sheet-body")) {
                        BasicText(text = wd?.sheetBody ?: "", style = v.sans(13.5.sp, V.t2, lineHeight = 1.4f), overflow = TextOverflow.Ellipsis, maxLines = 3)
                    }
                    // This weighted box takes the spare height, so both buttons sit at the bottom
                    // of the card.
                    Box(Modifier.weight(1f))
                    WidePill(wd?.confirmLabel ?: "", true, enabled = !busy) { engine.withdrawEnquiryAsync() }
                    Spacer(Modifier.height(10.dp))
                    WidePill(wd?.keepLabel ?: "", false, enabled = !busy) { engine.closeCancelSheet() }
                }
                // The height is fixed so that a notice appearing does not move the buttons. Only a
                // real notice goes into the content description, never the busy placeholder.
                Box(modifier = Modifier.fillMaxWidth().height(32.dp).testTag("rentafen-cancel-sheet-message").semantics { contentDescription = st.cancelNotice ?: "" }, contentAlignment = Alignment.CenterStart) {
                    // A notice wins over the busy placeholder. When there is neither, the row
                    // stays empty.
                    val line = st.cancelNotice ?: if (busy) "One moment" else null
                    if (line != null) BasicText(text = line, style = v.sans(12.5.sp, V.t2, lineHeight = 1.3f), overflow = TextOverflow.Ellipsis, maxLines = 2)
                }
            }
        }
    }
}

// Both callback arguments are ignored; the slot card only restarts the trip.
@Suppress("UNUSED_PARAMETER")
private fun startNewTripFromSlot(engine: RentafenEngine, flightNumber: String, rendezvous: String) {
    engine.startNewTrip()
}

private fun cancelTermsScreenDescription(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Back to the trip"
}

// Back chevron: two round-capped 1.8dp strokes scaled to the canvas width.
private fun cancelTermsScreenIcon(canvas: DrawScope) {
    val w = canvas.size.width.toFloat()
    // Converting through the canvas density keeps the stroke 1.8dp wide at any screen density.
    val stroke = with(canvas) { 1.8.dp.toPx() }
    // Both axes scale by the width, so the chevron fits a square canvas; at 24px the points are
    // (16.8, 2.4), (7.2, 12) and (16.8, 21.6), a left-pointing tip at mid-height.
    val left = Offset(w * 0.7f, w * 0.1f)
    val mid = Offset(w * 0.3f, w * 0.5f)
    val right = Offset(w * 0.7f, w * 0.9f)
    canvas.drawLine(color = V.T2, start = left, end = mid, strokeWidth = stroke, cap = StrokeCap.Round)
    canvas.drawLine(color = V.T2, start = mid, end = right, strokeWidth = stroke, cap = StrokeCap.Round)
}

// Header of the cancel-terms screen: a row with a close control and the title.
// cancelTermsScreenDescription and cancelTermsScreenIcon are declared elsewhere in this file.

@Composable
private fun CancelTermsHeader(engine: RentafenEngine, terms: CancelTerms?, type: VType) {
    Row(
        Modifier.fillMaxSize().padding(horizontal = 16.dp).probe("cancel-header"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The clip comes before clickable, so the press ripple stays inside the circle.
        Box(
            Modifier.hitTarget(40.dp)
                .clip(CircleShape)
                .clickable { engine.closeCancel() }
                .semantics { cancelTermsScreenDescription(this) },
            contentAlignment = Alignment.Center,
        ) {
            // The 18dp icon sits centred in the larger 40dp touch area.
            Canvas(Modifier.size(18.dp)) { cancelTermsScreenIcon(this) }
        }
        Spacer(Modifier.width(6.dp))
        // Terms may still be null, so the title falls back to "Cancel". weight(1f) gives the text
        // only the width left after the close control, so a long title is cut to one ellipsized
        // line instead of pushing the row wider.
        BasicText(terms?.title ?: "Cancel", Modifier.weight(1f),
            style = type.sans(15.sp, V.t2, FontWeight.Medium, 1.2f),
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/** The cancel-terms screen: its header and the terms body, over the trip's cancel terms. */
@Composable
fun CancelTermsScreen(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    val terms = st.tripCancel?.cancel
    ScrollingScreen(tag = "cancel", header = { CancelTermsHeader(engine, terms, t) }, headerHeight = 56.dp) {
        CancelTermsScreenBody(terms, st, engine, t, platform, scope)
    }
}

/**
 * Body of the cancel-terms screen: heading, intro, the terms box with its fee row, the source line,
 * the request / keep pills and the notice row.
 */
@Composable
private fun ColumnScope.CancelTermsScreenBody(
    cancel: CancelTerms?,
    state: AppState,
    engine: RentafenEngine,
    type: VType,
    platform: RentafenPlatform,
    scope: CoroutineScope,
) {
    Spacer(Modifier.height(8.dp))

    // Fixed-height heading row, one line.
    Box(Modifier.fillMaxWidth().height(40.dp).probe("cancel-heading"), contentAlignment = Alignment.CenterStart) {
        BasicText(cancel?.heading.orEmpty(), style = type.serif(26.sp), modifier = Modifier.a11yHeading(), maxLines = 1)
    }
    // Fixed-height intro, at most three lines.
    Box(Modifier.fillMaxWidth().height(60.dp).probe("cancel-intro"), contentAlignment = Alignment.TopStart) {
        BasicText(
            cancel?.intro.orEmpty(),
            style = type.sans(13.5.sp, V.t2, lineHeight = 1.45f),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
    Spacer(Modifier.height(6.dp))

    // The terms box, fixed height.
    Column(
        Modifier
            .fillMaxWidth()
            .height(TERMS_BOX_HEIGHT)
            .probe("cancel-terms")
            .clip(RoundedCornerShape(V.rCard))
            .background(V.s2),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Weight 1 gives the summary whatever the fixed terms box leaves after the 1dp divider and
        // the 52dp fee row, so 53dp less than TERMS_BOX_HEIGHT before padding.
        Box(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp, vertical = 12.dp)
                .testTag("rentafen-cancel-terms"),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicText(
                cancel?.summary ?: cancel?.missingLine.orEmpty(),
                style = type.sans(
                    14.sp,
                    if (cancel?.summary != null) V.t1 else V.t2,
                    lineHeight = 1.45f,
                ),
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(V.line))
        // Fee row; opens the fee link in an in-app tab when there is one.
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 14.dp).testTag("rentafen-cancel-fee-row")
                .clickable(enabled = cancel?.feeUrl != null) {
                    // The click is already disabled without a fee link. The let repeats that check
                    // at click time.
                    cancel?.feeUrl?.let { InAppTab.open(platform, it) {} }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(cancel?.feeLabel.orEmpty(), style = type.sans(13.sp, V.t2, lineHeight = 1.3f), modifier = Modifier.weight(1f), maxLines = 1)
            BasicText(cancel?.feeValue.orEmpty(), style = type.sans(14.sp, V.t1, FontWeight.Medium, lineHeight = 1.2f), maxLines = 1)
        }
    }
    Spacer(Modifier.height(10.dp))
    // Fixed-height source row with the optional agreement link.
    Row(Modifier.fillMaxWidth().height(32.dp).probe("cancel-source"), verticalAlignment = Alignment.CenterVertically) {
        // The trailing space separates the source text from the agreement link that follows in the
        // same row.
        cancel?.sourceLine?.let { BasicText(it + " ", style = type.sans(12.5.sp, V.t3, lineHeight = 1.3f), maxLines = 1) }
        cancel?.openAgreementLabel?.let { label ->
            Box(
                Modifier.hitTarget(null, 32.dp).testTag("rentafen-cancel-open-agreement")
                    .clickable(onClickLabel = label) { scope.launch { openAgreementDocument(engine) } },
                contentAlignment = Alignment.CenterStart,
            ) { BasicText(label, style = type.sans(12.5.sp, V.link, lineHeight = 1.3f), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
    Spacer(Modifier.height(16.dp))
    val request = cancel?.requestLabel.orEmpty()
    // Requesting needs both an explicit true from the terms and no cancel already in progress.
    // Null terms keep the pill disabled.
    val canRequest = cancel?.canRequest == true && !state.cancelBusy
    WidePill(
        label = request,
        solid = true,
        enabled = canRequest,
        onClick = { engine.openCancelSheet("cancel") },
    )
    Spacer(Modifier.height(10.dp))
    // Keep stays enabled even while a cancel is in progress, so the screen can always be closed.
    WidePill(
        label = cancel?.keepLabel.orEmpty(),
        solid = false,
        onClick = { engine.closeCancel() },
    )

    // Fixed-height notice row, shown only while no cancel sheet is open.
    Box(Modifier.fillMaxWidth().height(40.dp).probe("cancel-notice"), contentAlignment = Alignment.CenterStart) {
        // The box keeps its 40dp even when the notice is hidden or absent, so the rows above and
        // below never shift.
        if (state.cancelSheet == null) state.cancelNotice?.let {
            BasicText(
                it,
                style = type.sans(12.5.sp, V.t2, lineHeight = 1.35f),
                modifier = Modifier.a11yLive(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    Spacer(Modifier.height(24.dp))
}
