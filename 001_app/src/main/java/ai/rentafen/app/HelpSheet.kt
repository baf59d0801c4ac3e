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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.seq1.kit.ui.motionTween

/**
 * The trip bar's Help button and the Help sheet overlay.
 */

/** Version stamp of the Help sheet. */
const val HELP_SHEET_VERIFY = "RENTAFEN-APP-HELP-SHEET-2026-11-22"

/** Two-minute slack, in milliseconds, for recognising the same send. */
const val SAME_SEND_SLACK_MS = 120_000L

/** The sheet's fixed content height. */
val HELP_SHEET_HEIGHT = 520.dp

/** HH:MM of the day (UTC) for an epoch-millisecond time. */
internal fun helpClock(ms: Long): String {
    // The double modulo keeps the minute of the day in 0..1439 for times before the epoch too. For
    // example, -60_000 gives -1, then -1 + 1440 = 1439, which prints "23:59". A value of 5_400_000
    // gives 90, which prints "01:30".
    val m = (((ms / 60_000) % 1440) + 1440) % 1440
    return (m / 60).toString().padStart(2, '0') + ":" + (m % 60).toString().padStart(2, '0')
}

/** The sent line: "Sent 00:15", plus " · read 00:20" once read. */
internal fun helpSentLine(sentAtMs: Long, readAtMs: Long? = null): String {
    val at = helpClock(sentAtMs)
    // With no read time the suffix is empty. For example, 900_000 alone gives "Sent 00:15", and
    // adding 1_200_000 as the read time gives "Sent 00:15 · read 00:20".
    return "Sent $at" + (readAtMs?.let { " · read ${helpClock(it)}" } ?: "")
}

// ---------------------------------------------------------------------------------------------------------------
// 1) The trip-bar Help button.
// ---------------------------------------------------------------------------------------------------------------

/** The trip-bar Help button; probe tag "help-trip". */
@Composable
fun HelpButton(onClick: () -> Unit) {
    val t = LocalVType.current
    val shape = RoundedCornerShape(18.dp)
    val card = probe(Modifier.height(36.dp), "help-trip")
        .testTag("rentafen-help-trip")
        .clip(shape).border(1.dp, V.line2, shape)
        .clickable(role = Role.Button, onClick = onClick)
        .semantics { contentDescription = "Help with this trip" }
        .padding(horizontal = 14.dp)
    Box(modifier = card, contentAlignment = Alignment.Center) {
        BasicText(
            "Help",
            maxLines = 1,
            style = t.sans(13.sp, V.t1, FontWeight.Medium, 1.2f),
        )
    }
}

// ---------------------------------------------------------------------------------------------------------------
// 2) The Help sheet overlay.
// ---------------------------------------------------------------------------------------------------------------

/**
 * The Help sheet: a scrim plus a bottom sheet over the show, faded in and out with the help state.
 * Back, a scrim tap and the Close pill all close it.
 */
@Composable
fun HelpSheetOverlay(engine: RentafenEngine) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    val help = engine.help
    val hs by help.state.collectAsState()

    val open = hs.isOpen
    // Back closes the sheet while it is open.
    BackHandler(enabled = open) { help.close() }

    // Both opening and closing use this one 600 ms tween, and the content and scrim fade together
    // through the outer layer's alpha.
    val a by animateFloatAsState(
        targetValue = if (hs.isOpen) 1f else 0f,
        animationSpec = motionTween(600, V.ease),
        label = "help-sheet",
    )
    // Keep the last open state so the sheet keeps its content while it fades out.
    val shown = remember { arrayOfNulls<HelpState>(1) }
    // This is written during composition into a plain array, not a State, so storing it never
    // triggers another recomposition. After a close, cur still holds the last open state, so the
    // content stays in place while alpha runs down to 0.
    if (hs.isOpen) { shown[0] = hs }
    val cur = shown[0]

    Box(
        modifier = probe(Modifier.fillMaxSize(), "help-sheet").graphicsLayer { alpha = a },
        contentAlignment = Alignment.TopStart,
    ) {
        // Nothing is emitted when fully faded out or never opened. Without this return the scrim
        // would stay in place invisibly and swallow every tap on the show.
        if (a <= 0f || cur == null) return@Box
        // The scrim covers the show and closes the sheet on tap; the sheet sits bottom-centred above the
        // trip bar, with a fixed height.
        Box(
            modifier = Modifier.fillMaxSize().background(V.scrim).scrimTaps {
                help.close()
            },
        )
        // The vertical padding of V.barHeight applies top and bottom, which keeps the card clear
        // of the trip bar.
        val sheetCard = probe(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = V.barHeight)
                .height(HELP_SHEET_HEIGHT),
            "help-sheet-card",
        )
        // At a = 0 the sheet sits 24 dp lower and rises to its place as a reaches 1. For example,
        // at a = 0.5 it is 12 dp down.
        val sheetGlass = sheetCard
            .graphicsLayer { translationY = (1f - a) * 24.dp.toPx() }
            .clip(RoundedCornerShape(V.rSheet))
            .background(V.s1)
            .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
            .scrimTaps() // eat taps: a tap on the sheet never reaches the scrim (close)
            .semantics {
                paneTitle = "Help with this trip"
                // Returning true reports the dismiss action as handled to accessibility services.
                dismiss("Close") { help.close(); true }
            }
        Column(
            modifier = sheetGlass
                .padding(horizontal = 20.dp, vertical = 18.dp)
                .testTag("rentafen-help-sheet"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The eyebrow
            BasicText(
                text = if (cur is HelpState.Sent) "SENT TO THE PERSON ON DUTY" else "HELP WITH THIS TRIP",
                maxLines = 1,
                modifier = probe(Modifier.a11yHeading(), "help-eyebrow"),
                style = t.eyebrow(V.voice),
            )
            Spacer(Modifier.height(12.dp))

            // The body for the Sent, Open, Failed and loading states.
            val data: HelpSheetData? = when (cur) {
                is HelpState.Open -> cur.data
                is HelpState.Sent -> cur.data
                else -> null
            }
            // A Sent state without data fails this check and the Failed check too, so it gets the
            // empty loading body.
            if (cur is HelpState.Sent && data != null) {
                // Poll every 20 s for the read receipt while the message is unread.
                LaunchedEffect(cur.sentAtMs, cur.readAtMs == null) {
                    while (cur.readAtMs == null) {
                        delay(20_000)
                        help.refreshRead()
                    }
                }
                // Fixed three-row height shared by every state, so the sheet never changes height.
                Box(
                    modifier = probe(Modifier.fillMaxWidth().height(HELP_ROW * 3), "help-body"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column {
                        BasicText(
                            text = data.travelDayLine ?: "Your message is with the person on duty.",
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                            style = t.sans(14.sp, V.t2, lineHeight = 1.4f),
                        )
                        Spacer(Modifier.height(10.dp))
                        BasicText(
                            text = helpSentLine(cur.sentAtMs, cur.readAtMs),
                            maxLines = 1,
                            modifier = Modifier.testTag("rentafen-help-sent-at"),
                            style = t.sans(13.sp, V.t3),
                        )
                        Spacer(Modifier.height(16.dp))
                        if (data.callOffered) {
                            // These launches use the overlay's remembered scope, so they are
                            // cancelled if the overlay leaves composition.
                            HelpPill("Call us instead", "call-instead") { scope.launch { callUsInstead(help) } }
                        }
                    }
                }
            } else if (data != null) {
                // The Open state: the three action rows + the hours line below them.
                Column(
                    modifier = probe(Modifier.fillMaxWidth().height(HELP_ROW * 3), "help-body")
                        .clip(RoundedCornerShape(V.rCard))
                        .background(V.s2),
                ) {
                    HelpRow("Message the team", data.replyLine, "message", enabled = true) {
                        scope.launch { messageTeamAction(help) }
                    }
                    HelpRow(data.callTitle, data.callLine, "call", enabled = data.callOffered, divider = true) {
                        scope.launch { callTeam(help) }
                    }
                    HelpRow("Something wrong on the day?", data.travelDayLine ?: "", "day", enabled = data.travelDay, divider = true, hidden = !data.travelDay) {
                        scope.launch { somethingWrongAction(help) }
                    }
                }
                Spacer(Modifier.height(12.dp))
                BasicText(
                    text = data.hoursLine,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    style = t.sans(13.sp, V.t3, lineHeight = 1.4f),
                    modifier = probe(Modifier.testTag("rentafen-help-hours"), "help-hours"),
                )
            } else if (cur is HelpState.Failed) {
                Box(
                    modifier = probe(Modifier.fillMaxWidth().height(HELP_ROW * 3), "help-body"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    BasicText(
                        text = cur.message,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        style = t.sans(14.sp, V.t2, lineHeight = 1.4f),
                    )
                }
            } else {
                // Loading: an empty body of the same height.
                Box(modifier = probe(Modifier.fillMaxWidth().height(HELP_ROW * 3), "help-body"))
            }

            // Close, pinned to the bottom of the fixed-height sheet.
            Spacer(Modifier.weight(1f))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                HelpPill("Close", "close") { help.close() }
            }
        }
    }
}

/** The fixed height of one help row; the body is three rows high in every state. */
private val HELP_ROW = 92.dp

/** One row of the Open state: a title + a subtext line. [enabled]=false = disabled. Fixed height. */
@Composable
private fun HelpRow(
    title: String,
    sub: String,
    tag: String,
    enabled: Boolean,
    divider: Boolean = false,
    hidden: Boolean = false,
    onClick: () -> Unit,
) {
    val t = LocalVType.current
    Box(
        modifier = probe(
            Modifier.fillMaxWidth().height(HELP_ROW)
                .graphicsLayer { alpha = if (hidden) 0f else 1f },
            "help-row-$tag",
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        if (divider) {
            // The divider is the Box's first child, so it lies along the row's top edge under the
            // padded content.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(V.line))
        }
        Column(
            modifier = Modifier.fillMaxSize()
                .then(if (enabled && !hidden) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
                .testTag("rentafen-help-row-$tag")
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                text = if (!enabled && sub.isBlank()) "" else title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = t.sans(15.sp, if (enabled) V.t1 else V.t3, FontWeight.Medium, 1.25f),
            )
            Spacer(Modifier.height(2.dp))
            BasicText(
                text = sub,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                style = t.sans(12.sp, V.t3, lineHeight = 1.3f),
            )
        }
    }
}

/** A full-width pill button. */
@Composable
private fun HelpPill(label: String, tag: String, onClick: () -> Unit) {
    val t = LocalVType.current
    val shape = RoundedCornerShape(V.rPill)
    val pill = Modifier.fillMaxWidth().height(CARD_BUTTON_HEIGHT)
        .testTag("rentafen-help-$tag").clip(shape).border(1.dp, V.line2, shape)
        .clickable(role = Role.Button, onClick = onClick)
        .semantics { contentDescription = label }
    Box(modifier = pill, contentAlignment = Alignment.Center) {
        BasicText(
            label,
            maxLines = 1,
            style = t.sans(14.sp, V.t1, FontWeight.Medium, 1.2f),
        )
    }
}
