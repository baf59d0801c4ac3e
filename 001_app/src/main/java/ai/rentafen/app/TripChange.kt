/*
 * Renders the trip-change feature in Compose: a fixed-height card slot that shows a change's
 * status head, its steps or body text, and its actions, plus a bottom-sheet overlay for composing
 * a change request. Both read their state from AppState and send every user action to
 * RentafenEngine, which updates the state that recomposes these views. While changeBusy is true,
 * every input and action is disabled or ignored. The sheet only appears for the change that
 * homeChange links to the home trip, and it keeps the last sheet it saw so it can animate out
 * after that source becomes null. Fixed slot heights keep the layout from reflowing as states
 * cycle.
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
import androidx.compose.animation.Crossfade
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import net.seq1.kit.ui.motionTween

/**
 * Card for one change, always STAGE_CARD_HEIGHT tall, laid out in three stacked slots: the head
 * line, then steps or body, then actions. The body branch adds a weighted spacer so actions sit at
 * the bottom in both branches, like the weighted step column.
 */
@Composable
fun ChangeSlotCard(
    engine: RentafenEngine,
    st: AppState,
    c: ChangeCard,
) {
    val t = LocalVType.current
    // Read once per composition and passed to every action below, so all actions are enabled or
    // disabled together.
    val busy = st.changeBusy
    val shape = RoundedCornerShape(V.rCard)
    // Clip comes before background so the fill is rounded, the border reuses the same shape, and
    // padding comes last so content sits inside the border. The test tag carries c.status, so each
    // status gets its own tag.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(STAGE_CARD_HEIGHT)
            .probe("stage-card")
            .clip(shape)
            .background(V.s1)
            .border(1.dp, V.line, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag("rentafen-stage-change_${c.status}"),
    ) {
        // Crossfades whenever the head string changes. While it fades, the outgoing text no longer
        // equals c.head, which decides its test tag in changeHeadContent.
        Crossfade(
            targetState = c.head,
            animationSpec = motionTween(240),
            modifier = Modifier
                .fillMaxWidth()
                .height(16.dp),
            label = "change-head",
        ) { h -> changeHeadContent(t, c, h) }
        Spacer(Modifier.height(10.dp))
        // Fixed-height body: each step crossfades on its own, otherwise the body text is shown.
        if (c.steps.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .probe("change-steps"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                c.steps.forEachIndexed { i, s ->
                    Crossfade(
                        targetState = RefundStep(i.toString(), state = if (s.state == "next") "todo" else s.state, title = s.label, meta = s.sub ?: ""),
                        animationSpec = motionTween(240),
                        label = "change-step-$i",
                    ) { rs -> changeStepContent(i, c, rs) }
                }
            }
        } else {
            // A fixed CHANGE_BODY slot, so a null body leaves the same empty space as a three-line
            // body.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(CHANGE_BODY)
                    .probe("change-body"),
                contentAlignment = Alignment.TopStart,
            ) {
                c.body?.let {
                    // Long bodies are cut to three lines with an ellipsis rather than growing the
                    // card.
                    BasicText(it, Modifier.testTag("rentafen-change-body"), t.sans(13.5.sp, V.t2, lineHeight = 1.4f), overflow = TextOverflow.Ellipsis, maxLines = 3)
                }
            }
            Box(Modifier.weight(1f))
        }
        // A single withdraw action is shown as an underlined inline link instead of buttons.
        val soloWithdraw = c.actions.singleOrNull()?.takeIf { it.key == CHANGE_WITHDRAW }
        // singleOrNull gives null for zero actions or for more than one. So [withdraw] shows the
        // underlined link, while [withdraw, agree] goes to the CardActions branch, and no actions
        // renders nothing.
        if (soloWithdraw != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 32dp hit target is disabled while busy, so this click needs no separate busy
                // check before calling the engine.
                Box(
                    modifier = Modifier
                        .hitTarget(null, 32.dp)
                        .testTag("rentafen-change-withdraw")
                        .clickable(enabled = !busy, onClickLabel = soloWithdraw.label) { engine.changeActionAsync(CHANGE_WITHDRAW) },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    BasicText(
                        soloWithdraw.label,
                        style = t.sans(12.5.sp, V.t1, FontWeight.Medium, lineHeight = 1.3f)
                            .copy(textDecoration = TextDecoration.Underline),
                        maxLines = 1,
                    )
                }
            }
        } else if (c.actions.isNotEmpty()) {
            // Whether the group is styled as primary comes only from the first action's primary
            // flag. Taps go through changeActionKey, which checks busy again.
            CardActions(
                c.actions.map { CardAction(it.key, it.label) },
                c.actions.first().primary,
                10.dp,
            ) { key, s -> changeActionKey(busy, engine, key, s) }
        }
    }
}

// Keys of the actions a change card can offer.
const val CHANGE_WITHDRAW: String = "withdraw"

const val CHANGE_AGREE: String = "agree"

const val CHANGE_KEEP: String = "keep"

const val CHANGE_NEW_REQUEST: String = "new_request"

/**
 * All four action keys, for membership checks against incoming keys.
 */
internal val CHANGE_ACTIONS = setOf(CHANGE_WITHDRAW, CHANGE_AGREE, CHANGE_KEEP, CHANGE_NEW_REQUEST)

const val MAX_CHANGE_NOTE: Int = 500

const val CHANGE_MAX_KINDS = 4

const val CHANGE_MAX_STEPS = 3

// Fixed slot heights.
private val CHANGE_ROW = 46.dp

/**
 * Body slot height in the card; the steps branch takes whatever weighted space is left instead.
 */
private val CHANGE_BODY = 60.dp

/**
 * The sheet card's total height. The weighted Box inside it takes the space left by the fixed
 * rows, pushing the send button and notice to the bottom.
 */
private val CHANGE_SHEET_HEIGHT = 440.dp

/** The change tracked for the home trip card; null when it tracks another trip. */
fun AppState.homeChange(): TripChangeView? {
    // A change with no tripId always counts as the home change. Otherwise its tripId must equal
    // homeTrip's id. For example, tripId "a" with homeTrip "a" returns the change, while tripId
    // "a" with homeTrip "b" or no homeTrip returns null.
    val c = tripChange ?: return null
    val id = c.tripId
    return if (id == null || id == homeTrip?.id) c else null
}

@Composable
private fun changeHeadContent(
    t: VType,
    c: ChangeCard,
    h: String,
) {
    // When h is the current head the tag ends in "-head". When h is an older value still fading
    // out it ends in "-countdown".
    BasicText(
        h,
        Modifier.testTag("rentafen-stage-change_${c.status}-${if (h == c.head) "head" else "countdown"}"),
        t.sans(12.sp, V.t3),
        maxLines = 1,
    )
}

@Composable
private fun changeStepContent(
    i: Int,
    c: ChangeCard,
    rs: RefundStep,
) {
    ChangeSlotRefundStep(i, c, rs)
}

/**
 * CardActions is not given the busy flag here, so the guard sits in this callback. The label s is
 * passed in but not read.
 */
private fun changeActionKey(
    busy: Boolean,
    engine: RentafenEngine,
    key: String,
    s: String,
) {
    // Ignored while a change action is already running.
    if (!busy) engine.changeActionAsync(key)
}

@Composable
fun ChangeSheetOverlay(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    // Keep the last sheet while animating out.
    var last by remember { mutableStateOf<ChangeSheet?>(null) }
    val sheet = st.homeChange()?.sheet
    // Written during composition and never cleared, so after homeChange stops yielding a sheet the
    // overlay keeps rendering the previous one while p animates down.
    if (sheet != null) last = sheet

    // Back only closes the sheet when it is open and not busy. Otherwise this handler is disabled
    // and back is left to other handlers.
    BackHandler(st.changeSheetOpen && !st.changeBusy) { engine.closeChangeSheet() }

    // p runs from 0 (closed) to 1 (open) over 600 ms and drives both the fade and the slide of the
    // card.
    val p by animateFloatAsState(
        targetValue = if (st.changeSheetOpen) 1f else 0f,
        animationSpec = motionTween<Float>(600, ease),
        label = "change-sheet",
    )

    // Returns only after BackHandler and the animation are composed, so those calls stay in the
    // same order on every composition. With no sheet ever seen, nothing is drawn.
    val cur = last ?: return
    val busy = st.changeBusy
    // Uses the kind selected in st.changeKind if it exists in this sheet, otherwise falls back to
    // defaultKind. cur.kinds must contain defaultKind, or first throws NoSuchElementException.
    val kind = cur.kinds.find { it.key == st.changeKind } ?: cur.kinds.first { it.key == cur.defaultKind }

    Box(
        Modifier.fillMaxSize().probe("change-sheet")
            .graphicsLayer { alpha = p },
        contentAlignment = Alignment.TopStart,
    ) {
        // At p == 0 nothing is composed, so the invisible overlay neither draws nor catches taps.
        if (p > 0f) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(scrim)
                    .pointerInput(busy) {
                        detectTapGestures(onTap = { if (!busy) engine.closeChangeSheet() })
                    },
            )
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = barHeight)
                    .height(CHANGE_SHEET_HEIGHT)
                    .probe("change-sheet-card")
                    .graphicsLayer { translationY = (1f - p) * size.height }
                    .clip(RoundedCornerShape(rSheet))
                    .background(s1)
                    .border(1.dp, line, RoundedCornerShape(rSheet))
                    // Swallow touches on the card so they don't reach the scrim.
                    .pointerInput(Unit) {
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
                    // The title is uppercased for display and marked as a heading for
                    // accessibility.
                    BasicText(cur.title.uppercase(), Modifier.weight(1f).a11yHeading(), t.eyebrow(voice), maxLines = 1)
                    // Cancel is disabled while busy, matching the back handler and the scrim tap.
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
                // A fixed 60dp body box, so a short or empty body doesn't move the kind row.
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
                    Modifier.fillMaxWidth().height(40.dp).probe("change-kinds"),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One pill per kind. A pill is selected when its key matches the resolved
                    // kind, and tapping it only tells the engine. The highlight moves once
                    // st.changeKind comes back in a new composition.
                    cur.kinds.forEach { k ->
                        Box(Modifier.testTag("rentafen-change-kind-" + k.key)) {
                            Pill(k.chip, k.key == kind.key, enabled = !busy, hPad = 12.dp) {
                                engine.setChangeKind(k.key)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                ChangeRow(kind.nowLabel, "now") { ChangeNowText(kind, t) }
                Spacer(Modifier.height(8.dp))
                // Uses the resolved kind, so switching kinds changes the labels and keyboard
                // shown, while the typed value stays in st.changeValue.
                ChangeRow(kind.newLabel, "new") { ChangeValueField(kind, st, engine, busy) }
                Spacer(Modifier.height(8.dp))
                ChangeRow(cur.noteLabel, "note") { ChangeNoteField(cur, st, engine, busy) }
                Box(Modifier.weight(1f))
                // Sending is only gated by busy; the value and note are read by the engine, not
                // passed from here.
                WidePill(cur.sendLabel, solid = true, enabled = !busy) { engine.sendChangeRequestAsync() }
                // Fixed-height notice slot — don't reflow when states cycle.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .testTag("rentafen-change-sheet-message")
                        .semantics(mergeDescendants = false) {
                            // Only a real notice is announced as the description; the busy
                            // fallback text below is not.
                            st.changeNotice?.let { contentDescription = it }
                        },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // A notice takes priority, then "One moment" while busy, otherwise the slot
                    // stays empty but keeps its 32dp height.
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

// A fixed-height row: the label on the left, the value content aligned to the end.
@Composable
private fun ChangeRow(label: String, tag: String, value: @Composable () -> Unit) {
    val t = LocalVType.current
    // The label keeps its own width, ellipsized to one line, and the value box takes the rest of
    // the row after the 12dp gap.
    Row(
        Modifier.fillMaxWidth().height(CHANGE_ROW).probe("change-row-$tag").clip(RoundedCornerShape(12.dp)).background(V.s2).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(label, style = t.sans(14.sp, V.t2, lineHeight = 1.2f), overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.width(12.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) { value() }
    }
}

/** A full-width, right-aligned single-line field that shows [placeholder] while empty and is described by [label]. */
@Composable
private fun ChangeInput(
    label: String, value: String, onChange: (String) -> Unit,
    placeholder: String, enabled: Boolean, keyboard: KeyboardType,
    tag: String
) {
    val t = LocalVType.current
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // The placeholder is drawn under the field in the same Box and shows only while the value
        // is empty and a placeholder exists.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
            BasicText(text = placeholder, style = t.sans(15.sp, V.t3).copy(textAlign = TextAlign.End), maxLines = 1)
        }
        // Remembered per label so the same semantics lambda is reused until the label changes.
        val sem: SemanticsPropertyReceiver.() -> Unit = remember(label) { { contentDescription = label } }
        // A controlled field: it shows value and reports edits through onChange, so text only
        // changes once the caller's state updates.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(tag)
                .semantics(properties = sem),
            enabled = enabled,
            textStyle = t.sans(15.sp, V.t1, FontWeight.Medium).copy(textAlign = TextAlign.End),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(V.voice)
        )
    }
}

@Composable
private fun ChangeSlotRefundStep(index: Int, card: ChangeCard, step: RefundStep) {
    // Passes the card's total step count with the index so the row knows its place in the list.
    RefundStepRow(index, card.steps.size, step, "rentafen-change-step-")
}

@Composable
private fun ChangeNowText(kind: ChangeKind, t: VType) {
    // A kind with no current value leaves the row's value side empty.
    val now = kind.now ?: return
    BasicText(
        now, style = t.sans(15.sp, V.t1, FontWeight.Medium, 1.2f),
        maxLines = 1,
        modifier = Modifier.testTag("rentafen-change-now"))
}

@Composable
private fun ChangeValueField(
    kind: ChangeKind, st: AppState, engine: RentafenEngine, busy: Boolean,
) {
    // No placeholder. The number keyboard is used only when kind.input is exactly "number"; any
    // other value gets the text keyboard.
    ChangeInput(kind.newLabel, st.changeValue, { engine.setChangeValue(it) },
        placeholder = "",
        enabled = !busy,
        keyboard = if (kind.input == "number") KeyboardType.Number
                   else KeyboardType.Text,
        tag = "rentafen-change-value")
}

@Composable
private fun ChangeNoteField(
    sheet: ChangeSheet, st: AppState, engine: RentafenEngine, busy: Boolean,
) {
    // Edits are cut to sheet.noteMaxChars before reaching the engine. For example, with a limit of
    // 500, pasting 520 characters keeps the first 500. A negative limit makes take throw
    // IllegalArgumentException.
    ChangeInput(sheet.noteLabel, st.changeNote,
        { engine.setChangeNote(it.take(sheet.noteMaxChars)) },
        placeholder = sheet.notePlaceholder,
        enabled = !busy,
        keyboard = KeyboardType.Text,
        tag = "rentafen-change-note")
}
