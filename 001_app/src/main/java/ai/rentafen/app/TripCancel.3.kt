/*
 * Two full-screen Compose overlays read app state from `st` and send each user action back through
 * `engine`. The first is a bottom sheet that cancels a trip or withdraws an enquiry. The second is
 * the consumer's account list of trips. The sheet keeps its last kind in remembered state, so it
 * can still animate out after `st.cancelSheet` turns null. While `st.cancelBusy` is true, every
 * dismiss path, field and button in the sheet is disabled, and the only visible change is the
 * status line under the buttons.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

/**
 * These are fixed card heights, and the cancel card is taller because it also holds the note
 * field. Each layout pushes its buttons to the bottom with a weighted box, so all the content must
 * fit inside these heights.
 */
private val CANCEL_SHEET_HEIGHT = 460.dp
private val WITHDRAW_SHEET_HEIGHT = 380.dp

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
    // This assignment runs on each composition while the sheet is open. `lastKind` is never set
    // back to null, so it keeps the last kind after the sheet closes.
    st.cancelSheet?.let { lastKind = it }
    // Back is intercepted only while the sheet is open and idle. While a request runs, the back
    // gesture goes to other handlers instead of closing the sheet.
    BackHandler(enabled = st.cancelSheet != null && !st.cancelBusy) { engine.closeCancelSheet() }
    // `p` moves between 0 and 1 over 600 ms. It drives both the fade of the whole overlay and the
    // slide of the card.
    val p by animateFloatAsState(
        targetValue = if (st.cancelSheet != null) 1f else 0f,
        animationSpec = motionTween(600, V.ease), label = "cancel-sheet",
    )
    // Nothing is drawn until a sheet has been opened once, or while there is no trip cancel data.
    // After the first open, a closing sheet still has a kind to render during its exit animation.
    val sheet = lastKind ?: return
    val trip = st.tripCancel ?: return
    val busy = st.cancelBusy
    // Any kind other than "cancel" gets the withdraw height and the withdraw layout below.
    val height = if (sheet == "cancel") CANCEL_SHEET_HEIGHT else WITHDRAW_SHEET_HEIGHT
    Box(modifier = Modifier.fillMaxSize().probe("cancel-sheet").graphicsLayer { alpha = p }) {
        // Once `p` falls to 0 after a close, the scrim and card leave composition, so the faded
        // overlay no longer swallows taps.
        if (p > 0f) {
            // The gesture block is keyed on `busy`, so it restarts with the current value and a
            // tap while busy does nothing.
            Box(modifier = Modifier.fillMaxSize().background(V.scrim)
                .pointerInput(busy) { detectTapGestures { if (!busy) engine.closeCancelSheet() } })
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
                    // This button is labelled "Cancel", but it only closes the sheet; it sends no
                    // request and is disabled while busy.
                    Box(modifier = Modifier.height(48.dp).testTag("rentafen-cancel-sheet-close").clickable(enabled = !busy, onClickLabel = "Cancel") { engine.closeCancelSheet() }.padding(end = 16.dp), contentAlignment = Alignment.CenterStart) {
                        BasicText(text = "Cancel", style = v.sans(15.sp, V.t2, FontWeight.Medium, 1.2f), maxLines = 1)
                    }
                }
                if (sheet == "cancel") {
                    // If the sheet copy is missing, each text falls back to an empty string, so
                    // the layout still renders.
                    val cd = trip.cancel?.sheet
                    BasicText(text = (cd?.eyebrow ?: "").uppercase(), style = v.eyebrow(V.voice), maxLines = 1)
                    Spacer(Modifier.height(8.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(30.dp), contentAlignment = Alignment.CenterStart) {
                        // The headline is confined to a 30 dp row, and `FitLine` receives the 22
                        // sp serif style and 16f.
                        FitLine(cd?.headline ?: "", v.serif(22.sp), 16f)
                    }
                    Spacer(Modifier.height(8.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(60.dp).testTag("rentafen-cancel-sheet-body")) {
                        BasicText(text = cd?.body ?: "", style = v.sans(13.5.sp, V.t2, lineHeight = 1.4f), overflow = TextOverflow.Ellipsis, maxLines = 3)
                    }
                    Spacer(Modifier.height(10.dp))
                    // Each edit is written to the engine, and the field shows `st.cancelNote`.
                    // What the user types therefore survives recomposition.
                    AccountField(cd?.noteLabel ?: "", st.cancelNote, { note -> engine.setCancelNote(note) }, cd?.notePlaceholder ?: "", enabled = !busy)
                    // This weighted box takes all the spare height and pins the send button to the
                    // bottom of the fixed-height card.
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
                    Box(Modifier.weight(1f))
                    // Confirm starts the withdrawal, while the keep button below only closes the
                    // sheet.
                    WidePill(wd?.confirmLabel ?: "", true, enabled = !busy) { engine.withdrawEnquiryAsync() }
                    Spacer(Modifier.height(10.dp))
                    WidePill(wd?.keepLabel ?: "", false, enabled = !busy) { engine.closeCancelSheet() }
                }
                // Accessibility reads only `cancelNotice`, not the "One moment" fallback shown
                // while busy.
                Box(modifier = Modifier.fillMaxWidth().height(32.dp).testTag("rentafen-cancel-sheet-message").semantics { contentDescription = st.cancelNotice ?: "" }, contentAlignment = Alignment.CenterStart) {
                    // An engine notice takes precedence over the busy text. With neither, the row
                    // stays empty but keeps its 32 dp height, so nothing above it shifts.
                    val line = st.cancelNotice ?: if (busy) "One moment" else null
                    if (line != null) BasicText(text = line, style = v.sans(12.5.sp, V.t2, lineHeight = 1.3f), overflow = TextOverflow.Ellipsis, maxLines = 2)
                }
            }
        }
    }
}

/**
 * The consumer's account list of trips; tapping a trip opens it through the engine.
 */
@Composable
fun ConsumerAccountListOverlay(engine: RentafenEngine, st: AppState) {
    // Nothing renders until the engine has put a consumer account into state.
    val cacc = st.consumerAccount ?: return
    val v = VillTheme.v; val c = v.colors
    val ca = v.consumerAccount
    val clp = ca?.cancellation
    val kicker = st.binding?.kicker
    // Back is intercepted unconditionally whenever this overlay is composed, and it closes the
    // list.
    BackHandler { engine.closeConsumerAccountList() }
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().background(c.bg).testTag("rentafen-consumer-list-overlay"), horizontalAlignment = Alignment.Start) {
            Spacer(Modifier.statusBarsPadding())
            Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = SIDE), verticalAlignment = Alignment.CenterVertically) {
                // The back control is plain text given a button role and a click handler. Its
                // weight pushes the wordmark to the row's end.
                BasicText(text = ca?.back ?: "", style = v.sans(15.sp, c.t2, FontWeight.Medium, 1.2f), modifier = Modifier.semantics { role = Role.Button }.testTag("rentafen-consumer-list-back").weight(1f).heightIn(min = 48.dp).clickable { engine.closeConsumerAccountList() }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                WordmarkLockup(v)
            }
            BasicText(text = (ca?.shelfEyebrow ?: "").uppercase(), style = v.eyebrow(V.voice), modifier = Modifier.padding(horizontal = PAD).testTag("rentafen-consumer-list-eyebrow"))
            BasicText(text = ca?.shelfTitle ?: "", style = v.serif(24.sp, 0L), modifier = Modifier.padding(horizontal = PAD).testTag("rentafen-consumer-list-title"), maxLines = 2, overflow = TextOverflow.Ellipsis)
            // An error takes precedence over the trips, and an empty list shows the empty copy.
            // Only a non-empty list gets the lazy column, which fills the remaining height.
            when {
                cacc.error -> BasicText(text = ca?.needOnea ?: "", style = v.sans(13.sp, c.t2, lineHeight = 1.4f), modifier = Modifier.padding(horizontal = PAD).testTag("rentafen-consumer-list-need"))
                cacc.trips.isEmpty() -> BasicText(text = ca?.empty ?: "", style = v.serif(18.sp, 0L), modifier = Modifier.padding(horizontal = PAD, vertical = 12.dp).testTag("rentafen-consumer-list-empty"))
                else -> LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Rows are keyed by trip id so each row keeps its identity when the list
                    // changes. Ids must be unique, because LazyColumn rejects duplicate keys.
                    items(cacc.trips.size, key = { i -> cacc.trips[i].id }) { i ->
                        AccountTripRow(cacc.trips[i], v) { engine.openConsumerTrip(cacc.trips[i]) }
                    }
                }
            }
            // The footer copy is a format string filled with the binding's kicker, or an empty
            // string without one. A missing footer shows no text.
            BasicText(text = ca?.foot?.format(kicker ?: "") ?: "", style = v.sans(12.sp, c.t3), modifier = Modifier.padding(horizontal = PAD, vertical = 12.dp).testTag("rentafen-consumer-list-foot"), maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}
