/*
 * Draws a bottom sheet for sharing a journey option by email or by link, fading and sliding it in
 * and out as the app state's share value appears and clears. All data comes from the share state,
 * and every user action goes back to the engine, which owns the email text, phase and status
 * message; the composables here keep no copy of them. Copying or system-sharing the link runs in a
 * coroutine that asks the engine for the link and then reports the result back through the engine.
 * Until the engine supplies the sheet texts, each label falls back to a fixed English phrase, and
 * the controls stay disabled.
 */
package ai.rentafen.app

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.seq1.kit.ui.Kit
import net.seq1.kit.ui.motionTween

/** Height of the share sheet card. */
val SHARE_SHEET_HEIGHT = 470.dp

/** Fixed height of the disclosure body slot. */
private val SHARE_BODY_HEIGHT = 58.dp

/** Fixed height of the status line slot. */
private val SHARE_MESSAGE_HEIGHT = 40.dp

/** Content description of the email field; automation finds the field by this name. */
const val SHARE_FIELD_NAME = "Share by email to"

/**
 * The share-by-email sheet, drawn from the journey's share state. Back closes
 * it; a tap on the scrim closes it unless a send is in flight. The email field
 * carries a fixed content description so automation can find it by name.
 */
@Composable
fun ShareSheetOverlay(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Keep the last shown share so the sheet can animate out after the state
    // reads null.
    var last by remember { mutableStateOf<ShareState?>(null) }
    // This runs on every recomposition in which a share is present, so `last` tracks the newest
    // share state; once the share reads null it keeps the final value, which the fade-out then
    // draws.
    st.share?.let { last = it }
    // The handler is enabled only while a share is open, so a back press during the fade-out is
    // left to other handlers.
    BackHandler(st.share != null) { engine.closeShare() }
    // The animation target moves between 0 and 1, and the sheet's alpha and slide offset below are
    // both derived from this one value.
    val reveal by animateFloatAsState(
        targetValue = if (st.share != null) 1f else 0f,
        animationSpec = motionTween(600, V.ease),
        label = "share-sheet",
    )
    // The early return comes after the back handler and the animation have been set up, so both
    // stay in composition. Before any share has been shown, nothing is drawn.
    val s = last ?: return
    val sheet = s.sheet
    val sending = s.phase == SharePhase.SENDING
    // The field and every action button are gated on this value, so nothing can be typed or sent
    // while the phase is loading or sending, or before the sheet texts arrive.
    val ready = s.phase == SharePhase.READY && sheet != null

    // Fetches the share link, then hands it to the system share sheet when
    // asked and possible, else copies it to the clipboard.
    fun handOff(native: Boolean): Job =
        scope.launch {
            // If the engine returns no link, the coroutine ends without a status message or a
            // clipboard write.
            val url = engine.shareLink() ?: return@launch
            if (native && platform.canShareText) {
                // If the system share call returns false, control falls through to the clipboard
                // path, so a failed native share still ends with the link copied.
                if (platform.shareText(url, sheet?.optionLine ?: "Share this option")) {
                    // A null message here, unlike the copy path, leaves the status line showing no
                    // "copied" text after a native hand-off.
                    engine.shareLinkHandedOff(null)
                    return@launch
                }
            }
            runCatching { Kit.host.copyToClipboard(url) }
            engine.shareLinkHandedOff(sheet?.copied ?: "Link copied")
        }

    // The whole overlay takes the animated alpha, so at a reveal of 0.5 both the scrim and the
    // card are drawn at half opacity.
    Box(
        modifier = Modifier.fillMaxSize().probe("share-sheet").graphicsLayer { this.alpha = reveal },
        contentAlignment = Alignment.TopStart,
    ) {
        // At zero nothing inside is composed, so the fully hidden sheet draws nothing and handles
        // no taps.
        if (reveal > 0f) {
            // Scrim: tapping it closes the sheet unless a send is in flight.
            Box(
                modifier =
                    Modifier.fillMaxSize()
                        .background(V.scrim)
                        .pointerInput(sending) {
                            // The `sending` key restarts the gesture detector each time the phase
                            // changes, so this lambda reads the current value and not the one
                            // captured when it first ran.
                            detectTapGestures { if (!sending) engine.closeShare() }
                        },
            )
            // The sheet on top of the scrim; its tap does not reach the scrim.
            Column(
                modifier =
                    Modifier.align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = V.barHeight)
                        .height(SHARE_SHEET_HEIGHT)
                        .probe("share-sheet-card")
                        .graphicsLayer {
                            // The card slides up as it appears. At a reveal of 0 it sits 24 dp
                            // lower, at 0.5 it sits 12 dp lower, and at 1 it is in place.
                            translationY = (1f - reveal) * 24.dp.toPx()
                        }
                        .clip(RoundedCornerShape(V.rSheet))
                        .background(V.s1)
                        .border(1.dp, V.line, RoundedCornerShape(V.rSheet))
                        .pointerInput(Unit) {}
                        .padding(start = 20.dp, end = 20.dp, bottom = 18.dp),
            ) {
                // The fixed 48 dp row height gives the Cancel text a touch target taller than its
                // text.
                Row(modifier = Modifier.fillMaxWidth().height(48.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Cancel is disabled while sending, matching the scrim, so the sheet cannot be
                    // dismissed mid-send by a tap.
                    Box(
                        modifier =
                            Modifier.height(48.dp)
                                .testTag("rentafen-share-cancel")
                                .clickable(
                                    enabled = !sending,
                                    onClickLabel = "Cancel",
                                    onClick = { engine.closeShare() },
                                ).padding(end = 16.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        BasicText(
                            text = "Cancel",
                            style = t.sans(15.sp, V.t2, FontWeight.Medium, 1.2f),
                            maxLines = 1,
                        )
                    }
                }

                // Before the sheet texts load, the eyebrow reads "SHARE THIS OPTION".
                val eyebrow = (sheet?.title ?: "Share this option").uppercase()
                BasicText(eyebrow, style = t.eyebrow(V.voice), maxLines = 1)
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier.fillMaxWidth().height(30.dp).testTag("rentafen-share-title"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // While the sheet texts are missing, the line falls back to a label found from
                    // the option id.
                    val option = sheet?.optionLine ?: shareFallbackTitle(st, s.optionId)
                    FitLine(option, t.serif(22.sp), 16f)
                }

                Spacer(Modifier.height(6.dp))
                // The body and status slots have fixed heights so the buttons below keep their
                // place as texts load and messages come and go. At 13 sp with a 1.4 line height,
                // three lines take about 54.6 sp, which fits the 58 dp slot at a font scale of 1.
                Box(
                    modifier = Modifier.fillMaxWidth().height(SHARE_BODY_HEIGHT).testTag("rentafen-share-body"),
                    contentAlignment = Alignment.TopStart,
                ) {
                    val body =
                        sheet?.body
                            ?: "The page shows the aircraft, the route and the all-in price. " +
                            "The operator's name and the aircraft's registration are not shown."
                    BasicText(
                        text = body,
                        style = t.sans(13.sp, V.t2, lineHeightMultiplier = 1.4f),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                Spacer(Modifier.height(4.dp))
                // The field shows the engine's copy of the emails and sends each edit back through
                // the engine, so the text survives the sheet being recomposed.
                ShareEmailField(
                    label = sheet?.emailLabel ?: "Email addresses",
                    value = s.emails,
                    onChange = { engine.setShareEmails(it) },
                    placeholder = sheet?.emailHint ?: "Up to five, separated by commas",
                    enabled = ready,
                )

                // This weighted filler takes the card's leftover height, pinning the buttons and
                // the status line to the bottom of the fixed-height card.
                Box(modifier = Modifier.weight(1f))

                WidePill(
                    label = sheet?.sendLabel ?: "Send email",
                    primary = true,
                    enabled = ready && shareRecipients(s.emails).isNotEmpty(),
                    onClick = { engine.shareByEmailAsync() },
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        WidePill(
                            label = sheet?.copyLabel ?: "Copy link",
                            primary = false,
                            enabled = ready,
                        ) { handOff(false) }
                    }
                    // Without native text sharing, the second button is left out and the copy
                    // button's weight gives it the full row width.
                    if (platform.canShareText) {
                        Spacer(Modifier.width(10.dp))
                        Box(modifier = Modifier.weight(1f)) {
                            WidePill(
                                label = sheet?.shareLabel ?: "Share link",
                                primary = false,
                                enabled = ready,
                            ) { handOff(true) }
                        }
                    }
                }

                // The content description carries only the engine's message, not the phase
                // placeholders below, so automation sees an empty description while loading or
                // sending.
                Box(
                    modifier = Modifier.fillMaxWidth().height(SHARE_MESSAGE_HEIGHT).testTag("rentafen-share-message").semantics { contentDescription = s.message ?: "" },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // An engine message takes precedence over the phase text, and in the ready
                    // phase with no message the slot stays empty.
                    val status = s.message ?: when (s.phase) {
                        SharePhase.LOADING -> "One moment"
                        SharePhase.SENDING -> "Sharing"
                        else -> null
                    }
                    if (status != null) BasicText(status, style = t.sans(12.5.sp, V.t2, lineHeightMultiplier = 1.3f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * The chosen option's label from the trip options, else from the compare grid,
 * else a neutral phrase.
 */
private fun shareFallbackTitle(st: AppState, id: String): String {
    // Trip options are searched before the compare grid, so an id present in both takes its
    // trip-option label.
    st.tripOptions?.options?.firstOrNull { it.id == id }?.label?.let { return it }
    st.compare?.columns?.firstOrNull { it.optionId == id }?.let { return it.label }
    return "Your option"
}

/**
 * The email field: a bordered pill showing a placeholder while empty, with a
 * fixed content description that automation and assistive reading use as its
 * name.
 */
@Composable
private fun ShareEmailField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
) {
    val t = LocalVType.current
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        FieldLabel(label)
        Spacer(Modifier.height(6.dp))
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .height(52.dp)
                    .probe("share-email-field")
                    .clip(RoundedCornerShape(V.rPill))
                    .background(V.s2)
                    .border(1.dp, V.line2, RoundedCornerShape(V.rPill))
                    .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn in the same box beneath the text field and disappears
                // as soon as the value is non-empty.
                if (value.isEmpty()) {
                    BasicText(text = placeholder, style = t.sans(15.sp, V.t3), maxLines = 1)
                }
                // The field stays single-line with an email keyboard and a Done action; addresses
                // are separated by typed commas, semicolons or spaces, which the recipient parser
                // splits on.
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier =
                        Modifier.fillMaxWidth()
                            .testTag("rentafen-share-emails")
                            .semantics { contentDescription = SHARE_FIELD_NAME },
                    enabled = enabled,
                    textStyle = t.sans(15.sp, V.t1),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                    singleLine = true,
                    cursorBrush = SolidColor(V.voice),
                )
            }
        }
    }
}

/** The email addresses typed into the share field: split on commas, semicolons and spaces, each holding an "@", no repeats, at most [max]. */
fun shareRecipients(text: String, max: Int = 5): List<String> =
    text.split(',', ';', ' ', '\n').map { it.trim() }.filter { '@' in it }.distinct().take(max)
