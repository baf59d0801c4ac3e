/*
 * Works out the home screen's trip-change state and draws the bottom sheet where the user picks a
 * kind of change and sends it. homeChange reduces AppState to a TripChangeView: a ChangeSheet for
 * any change card, a banner only when no sheet is open and the trip is not locked, and otherwise a
 * prompt, labels and requests. ChangeSheetOverlay calls homeChange on each recomposition and keeps
 * the last sheet so that sheet can fade and slide away after closing. The overlay sends close,
 * kind-pick and send actions to RentafenEngine, and ChangeRow draws each labelled row inside the
 * sheet.
 */
package ai.rentafen.app

import ai.rentafen.app.V.barHeight
import ai.rentafen.app.V.ease
import ai.rentafen.app.V.line
import ai.rentafen.app.V.rCard
import ai.rentafen.app.V.rSheet
import ai.rentafen.app.V.s1
import ai.rentafen.app.V.s2
import ai.rentafen.app.V.scrim
import ai.rentafen.app.V.t2
import ai.rentafen.app.V.voice
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

/**
 * Trip leg-arrow (↑) -> change sheet.
 */
internal data class ChangeKind(val key: String, val chip: String, val nowLabel: String, val newLabel: String)
/**
 * Sheet text built by homeChange. defaultKind must equal the key of one entry in kinds, because
 * ChangeSheetOverlay falls back to it with first, which throws when no entry matches.
 */
internal data class ChangeSheet(
    val title: String,
    val body: String,
    val kinds: List<ChangeKind>,
    val defaultKind: String,
    val noteLabel: String,
    val sendLabel: String,
)

internal enum class TripChangeSpeed { Time, Distance, Unknown }

internal data class TripChangeStop(
    val id: String,
    val name: String,
    val address: String = "",
    val lat: Double? = null,
    val lon: Double? = null,
    val pickup: Int = 0,
    val drop: Int = 0,
    val occupancy: Int = 0,
    val passenger: String? = null,
)

/**
 * Result of homeChange. ambiguous marks a change card, and the request fields carry the card's p
 * and n only when neither sheet nor banner is set.
 */
internal data class TripChangeView(
    val ambiguous: Boolean = false,
    val sheet: ChangeSheet? = null,
    val banner: HomeBannerModel? = null,
    val prompt: String? = null,
    val primaryLabel: String? = null,
    val secondaryLabel: String? = null,
    val primaryRequest: String? = null,
    val secondaryRequest: String? = null,
) {
    /**
     * Only ambiguous, sheet, banner and prompt are checked, so a view holding just labels or
     * requests still counts as clear.
     */
    val clear: Boolean get() = !ambiguous && sheet == null && banner == null && prompt == null
}

/**
 * Returns null when the suggestion isn't a change card and there is neither a heading nor a
 * non-blank arrow.
 */
internal fun homeChange(st: AppState): TripChangeView? {
    val card = st.aiSuggestion
    // Either a matching ps or a matching turn is enough for the card to count as a change card.
    val isChange = card != null && (card.ps == TripChangeStateFlow || card.turn == TripChangeTurn)
    val hasBanner = st.homeHeading != null || !st.homeArrow.isNullOrBlank()
    if (!isChange && !hasBanner) return null

    // hasSheet also needs the open flag, but the sheet below is built for every change card even
    // while closed, which lets the overlay keep drawing it as it animates out.
    val hasSheet = card != null && isChange && st.changeSheetOpen
    val sheet = if (card != null && isChange) {
        ChangeSheet(
            title = card.changeTitle.ifBlank { "PICKUP NOT LEAVING NOW" },
            body = card.changeBody.ifBlank { "How long can this ride run, and does time or distance change the decision?" },
            kinds = listOf(
                ChangeKind("max", "Max time", "How long can I be in the car?", "How arrival should change"),
                ChangeKind("eta", "Leave later", "When can we leave?", "Updated arrival"),
                ChangeKind("distance", "Miles", "How far is the passenger going?", "Adjusted travel"),
                ChangeKind("wait", "Waiting", "How long am I waiting?", "Next driver time"),
            ),
            defaultKind = "max",
            noteLabel = "What should Rentafen account for?",
            sendLabel = "ASK RENTAFEN",
        )
    } else null

    // The banner is dropped while the sheet is open or while ps is TRIP, OB or CHANGE. For
    // example, ps "OB" with the sheet closed gives a null banner even when homeBannerModel returns
    // one.
    val banner = homeBannerModel(st).let { base ->
        val tripLocked = card != null && (card.ps == "TRIP" || card.ps == "OB" || card.ps == "CHANGE")
        if (!hasSheet && !tripLocked && base != null) base else null
    }

    // Sheet open gives no prompt. A heading or arrow gives homeHeading, which is null when only
    // the arrow is set. Otherwise the card's q is used.
    val prompt = if (hasSheet) null else if (hasBanner) st.homeHeading else card?.q
    // No secondary label while a banner or open sheet shows. Otherwise the card's own skip label
    // is used, or the design-token default when that label is blank.
    val secondaryLabel = when {
        banner != null || hasSheet -> null
        !card?.skipLabel.isNullOrBlank() -> card!!.skipLabel
        else -> DesignTokens.aiConfirm.skip
    }
    // The sheet is non-null for every change card, so a change card never yields requests. Only a
    // plain card with no banner passes p and n through.
    return TripChangeView(
        ambiguous = isChange,
        sheet = sheet,
        banner = banner,
        prompt = prompt,
        primaryLabel = card?.actionLabel?.takeIf { it.isNotBlank() },
        secondaryLabel = secondaryLabel,
        primaryRequest = if (sheet != null || banner != null) null else card?.p,
        secondaryRequest = if (sheet != null || banner != null) null else card?.n,
    )
}

/**
 * The children's fixed heights add up to 358dp, plus 18dp of bottom padding. The rest of this
 * height goes to the weighted spacer and the send pill.
 */
private val CHANGE_SHEET_HEIGHT = 440.dp

@Composable
fun ChangeSheetOverlay(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    // Keep the last sheet while animating out.
    var last by remember { mutableStateOf<ChangeSheet?>(null) }
    // A null here (no change card) leaves last untouched, so the old content stays while p falls
    // to 0.
    val sheet = homeChange(st)?.sheet
    if (sheet != null) last = sheet

    // Back closes the sheet only while it is open and no request is in flight.
    BackHandler(st.changeSheetOpen && !st.changeBusy) { engine.closeChangeSheet() }

    // p runs from 0 to 1 over 600 ms and drives both the fade and the slide.
    val p by animateFloatAsState(
        targetValue = if (st.changeSheetOpen) 1f else 0f,
        animationSpec = motionTween<Float>(600, ease),
        label = "change-sheet",
    )

    // Nothing is drawn until a sheet has appeared at least once.
    val cur = last ?: return
    val busy = st.changeBusy
    // An unknown or unset changeKind falls back to the sheet's default kind.
    val kind = cur.kinds.find { it.key == st.changeKind } ?: cur.kinds.first { it.key == cur.defaultKind }

    Box(
        probe(Modifier.fillMaxSize(), "change-sheet")
            .graphicsLayer { alpha = p },
        contentAlignment = Alignment.TopStart,
    ) {
        // At p of 0, scrim and card leave the tree, so a closed sheet catches no taps.
        if (p > 0f) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(scrim)
                    .pointerInput(busy) {
                        // Keyed on busy so the detector restarts with the current value. A tap on
                        // the scrim closes the sheet unless a request is running.
                        detectTapGestures(onTap = { if (!busy) engine.closeChangeSheet() })
                    },
            )
            Column(
                probe(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = barHeight)
                        .height(CHANGE_SHEET_HEIGHT),
                    "change-sheet-card",
                )
                    .graphicsLayer { translationY = (1f - p) * size.height }
                    .clip(RoundedCornerShape(rSheet))
                    .background(s1)
                    .border(1.dp, line, RoundedCornerShape(rSheet))
                    // Swallow touches on the card so they don't reach the scrim.
                    .pointerInput(Unit) {
                        // This loop never ends on its own. It consumes every event until this
                        // pointerInput leaves composition.
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    }
                    .padding(start = 20.dp, end = 20.dp, bottom = 18.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth().height(48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The title is forced to upper case and kept to one line. It takes all the
                    // width the Cancel box leaves.
                    BasicText(cur.title.uppercase(), Modifier.weight(1f).a11yHeading(), t.eyebrow(voice), maxLines = 1)
                    // Cancel is disabled while busy, matching the back and scrim rules.
                    Box(
                        Modifier
                            .height(48.dp)
                            .testTag("rentafen-change-sheet-close")
                            .clickable(
                                enabled = !busy,
                                onClickLabel = "Cancel",
                                onClick = { engine.closeChangeSheet() },
                            )
                            .padding(start = 16.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) { BasicText("Cancel", style = t.sans(15.sp, t2, FontWeight.Medium, 1.2f), maxLines = 1) }
                }
                // The body gets a fixed 60dp slot with at most three ellipsized lines, so long
                // text doesn't push the rows down.
                Box(
                    Modifier.fillMaxWidth().height(60.dp).testTag("rentafen-change-sheet-body"),
                ) {
                    BasicText(
                        cur.body, style = t.sans(13.5.sp, t2, lineHeight = 1.4f),
                        overflow = TextOverflow.Ellipsis, maxLines = 3,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    probe(Modifier.fillMaxWidth().height(40.dp), "change-kinds"),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A chip shows as selected when its key matches the resolved kind. A tap only
                    // calls setChangeKind, and the selection moves once st.changeKind changes.
                    cur.kinds.forEach { k ->
                        Box(Modifier.testTag("rentafen-change-kind-" + k.key)) {
                            Pill(k.chip, k.key == kind.key, enabled = !busy, horizontalPadding = 12.dp) {
                                engine.setChangeKind(k.key)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The "now" and "new" labels follow the selected kind. The note label comes from
                // the sheet.
                ChangeRow(kind.nowLabel, "now") { nowContent(kind, t) }
                Spacer(Modifier.height(8.dp))
                ChangeRow(kind.newLabel, "new") { newContent(kind, st, engine, busy) }
                Spacer(Modifier.height(8.dp))
                ChangeRow(cur.noteLabel, "note") { noteContent(cur, st, engine, busy) }
                // The weighted box takes the leftover height and pushes the send pill to the
                // bottom of the card.
                Box(Modifier.weight(1f))
                WidePill(cur.sendLabel, emphasized = true, enabled = !busy) { engine.sendChangeRequestAsync() }
                // Fixed-height notice slot — don't reflow when states cycle.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .testTag("rentafen-change-sheet-message")
                        .semantics(mergeDescendants = false) {
                            // Only changeNotice is exposed as the description, not the "One
                            // moment" busy text.
                            st.changeNotice?.let { contentDescription = it }
                        },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // A notice from state wins over the busy text, and the slot stays empty when
                    // neither applies.
                    val msg = st.changeNotice ?: if (busy) "One moment" else null
                    if (msg != null) {
                        BasicText(
                            msg, Modifier.a11yLive(), t.sans(12.5.sp, t2, lineHeight = 1.3f),
                            overflow = TextOverflow.Ellipsis, maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A 48dp rounded card with an eyebrow label above a slot filling the remaining height, tagged for
 * tests by tag.
 */
@Composable
private fun ChangeRow(label: String, tag: String, value: @Composable () -> Unit) {
    val t = LocalVType.current
    Column(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(rCard))
            .background(s2)
            .border(1.dp, line, RoundedCornerShape(rCard))
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        BasicText(label.uppercase(), style = t.eyebrow(), maxLines = 1)
        // Tags "now" and "new" (length 3) clip their content to the box. "note" (length 4)
        // doesn't, so its content may draw past the row.
        val singleLine = tag.length < 4
        Box(
            Modifier
                .fillMaxSize()
                .let { base ->
                    if (singleLine) base.clipToBounds() else base
                }
                .testTag("rentafen-change-$tag"),
        ) { value() }
    }
}
