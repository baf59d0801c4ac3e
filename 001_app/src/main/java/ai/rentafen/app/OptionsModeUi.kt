/*
 * Builds the Compose screen for choosing a trip option, and each piece reads the same AppState.
 * OptionsModeHeader draws the eyebrow, the Edit button and the route title. OptionsModeBody draws
 * a sub line and a status clock, then a fixed-height lead slot. In that slot, optionsModeBodyRow
 * cross-fades between PickCard in ASK mode and AnswerSlot otherwise. Below it come the remaining
 * options and an "ask for the rest" row. OptionsChipsLayer overlays suggested questions at the
 * bottom only in ASK mode, and runOptionsAction carries out the route picked by the answer card's
 * lead button. Every user action goes back to the engine, mostly through its async calls.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch
import net.seq1.kit.ui.Strokes
import net.seq1.kit.ui.motionTween

// Header composable that draws the eyebrow, the edit-trip button and the route title.
@Composable
fun OptionsModeHeader(engine: RentafenEngine, trip: TripView, lead: String, leadVoice: Boolean) {
    val t = LocalVType.current
    Column(
        modifier = Modifier.fillMaxWidth().probe("options-header"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // The top row has a fixed 20dp height, and the eyebrow takes weight 1f, so a long eyebrow
        // is cut with an ellipsis rather than pushing the Edit button out of the row.
        Row(modifier = Modifier.fillMaxWidth().height(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // Upper-casing uses Locale.ROOT, so the result does not depend on the device language.
            // The leadVoice flag only changes the eyebrow's colour.
            BasicText(
                text = optionsEyebrow(trip, lead).uppercase(Locale.ROOT),
                modifier = Modifier.weight(1f),
                style = t.eyebrow(if (leadVoice) V.voice else V.t3),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The click lambda is remembered with engine as its key, so recompositions reuse one
            // instance until the engine changes. The start padding comes after clickable, so it
            // sits inside the tap area.
            Box(
                modifier = Modifier.height(32.dp).testTag("rentafen-edit-trip").clickable(onClickLabel = "Edit trip", onClick = remember(engine) { { engine.openEditTripAsync() } }).semantics { role = Role.Button }
                    .padding(start = 12.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                BasicText(
                    text = "Edit",
                    style = t.sans(12.5.sp, V.voice, FontWeight.Medium, 1.2f),
                    maxLines = 1
                )
            }
        }
        Spacer(Modifier.height(2.dp))
        // Weight 1f with fill = false lets a short title keep its own width while a long one is
        // capped at the row and cut to one line.
        Row(modifier = Modifier.height(34.dp).testTag("rentafen-options-title"), verticalAlignment = Alignment.CenterVertically) {
            BasicText(
                text = optionsRouteTitle(trip),
                modifier = Modifier.a11yHeading().weight(1f, fill = false),
                style = t.serif(26.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * A single "next" line between hairlines: a status dot (voice colour when [clients] is set),
 * then [text] with a short leading "label:" part emphasised.
 */
@Composable
fun OptionsNextLine(text: String, clients: Boolean) {
    val t = LocalVType.current
    Box(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .probe("options-next"),
    ) {
        // A hairline at the top edge, matched by one at the bottom, frames the line. Both sit
        // inside the 16dp horizontal padding.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(Strokes.hairline)
                .background(V.line),
        )
        // Merging descendants makes the dot and the text one accessibility node, so screen readers
        // announce the line once.
        Row(
            Modifier
                .fillMaxSize()
                .testTag("rentafen-options-next")
                .semantics(mergeDescendants = true) {
                    // The arrow character is stripped from the spoken description and the result
                    // is trimmed, so the arrow is never read aloud.
                    contentDescription = text.replace("\u2192", "").trim()
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(if (clients) V.voice else V.t3),
            )
            Spacer(Modifier.width(8.dp))
            // Only a non-empty prefix of at most 24 characters before ':' counts as a label.
            val lead = text.substringBefore(":", "").takeIf { it.isNotEmpty() && it.length <= 24 }
            BasicText(
                buildAnnotatedString {
                    // Worked case: for "Pickup: 9:40 at the gate", the lead is "Pickup", which is
                    // drawn in medium weight as "Pickup:", and the rest follows in the base style.
                    // A prefix longer than 24 characters, or text without a colon, is drawn plain.
                    if (lead != null) {
                        withStyle(SpanStyle(color = V.t1, fontWeight = FontWeight.Medium)) {
                            append("$lead:")
                        }
                        // substringAfter splits at the first colon, so the leading space is kept
                        // and later colons, as in "9:40", stay in the body text.
                        append(text.substringAfter(":"))
                    } else {
                        append(text)
                    }
                },
                style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(Strokes.hairline)
                .background(V.line),
        )
    }
}

/** The choose-an-option mode. The explicit [mode] fills the top with the lead option; every other option lives in the compact list below ([OptionRow]). */
@Composable
fun OptionsModeBody(engine: RentafenEngine, st: AppState, mode: OptionsMode, platform: RentafenPlatform?) {
    val t = LocalVType.current
    val j = st.homeJourney
    val o = st.homeOptions
    val requested = st.requestedId
    // A choice only counts for the trip that is on home now.
    val spoken = st.choice?.takeIf { it.tripId == st.homeTrip?.id }
    // An answer view is resolved only in ANSWER mode. In every other mode resolved stays null, so
    // the lead slot and list never see an answer.
    val resolved = if (mode == OptionsMode.ANSWER) answerView(j, spoken) else null

    // The sub line gets one 22dp line and cuts off with an ellipsis, so the content below always
    // starts at the same height.
    val sub = optionsSubLine(j, o, resolved)
    BasicText(
        text = sub,
        style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f),
        modifier = Modifier.fillMaxWidth().height(22.dp).probe("options-sub").testTag("rentafen-options-sub"),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )

    // A function reference is passed instead of a time value, so StatusClockBlock reads the engine
    // clock itself.
    StatusClockBlock(j?.statusLine, engine::nowMs)

    // On ANSWER the answered option leads, falling back to the requested one.
    Spacer(Modifier.height(8.dp))
    val lead = o?.pick
    // In ASK mode the lead is the pick's id. Otherwise it is the answer's option id, falling back
    // to the requested id when there is no answer or it names no option.
    val leadId = if (mode == OptionsMode.ASK) lead?.id else resolved?.optionId ?: requested

    // The lead area has a fixed 336dp height, so switching between the pick card and the answer
    // card never moves the option list below.
    Box(Modifier.fillMaxWidth().height(336.dp).probe("options-lead")) {
        // The Crossfade target is a string key, so only a change of pick id or answer key
        // animates. For example, "ask:A" becomes "answer:confirmed" when the mode flips. A
        // recomposition with the same key keeps the current content without a fade.
        Crossfade(
            targetState = if (mode == OptionsMode.ASK) "ask:${lead?.id}" else "answer:${resolved?.key}",
            animationSpec = motionTween(240),
            label = "options-lead",
        ) { k -> optionsModeBodyRow(k, lead, engine, st, o, j, resolved, spoken, platform) }
    }

    // The list shows whatever optionsRest returns for the lead id. The section header, the divider
    // and the rows appear only when that list is not empty.
    val rest = optionsRest(o, leadId)
    Column(Modifier.fillMaxWidth().probe("options-list")) {
        if (rest.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth().height(36.dp).probe("options-section"), verticalAlignment = Alignment.CenterVertically) {
                BasicText(
                    text = (if (mode == OptionsMode.ASK) "Also suitable" else "Your other options").uppercase(Locale.ROOT),
                    style = t.eyebrow(V.t3),
                    maxLines = 1,
                    modifier = Modifier.a11yHeading().weight(1f),
                )
                // The Compare link counts all options, not just the rows below, and needs at least
                // two. In ASK mode it reads "Compare all " followed by countWord of that count.
                val n = o?.options?.size ?: 0
                if (n >= 2) {
                    Box(
                        Modifier.height(36.dp).testTag("rentafen-options-compare").clickable(onClickLabel = "Compare your options") { engine.openCompareAsync() },
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        BasicText(
                            if (mode == OptionsMode.ASK) "Compare all " + countWord(n) else "Compare",
                            style = t.sans(12.5.sp, V.voice, FontWeight.Medium, lineHeight = 1.2f),
                            maxLines = 1,
                        )
                    }
                }
            }
            Box(Modifier.fillMaxWidth().height(Strokes.hairline).background(V.line))
            // Rows can only show as paused while the answer is not "not_available".
            val leading = resolved?.key != "not_available"
            for ((gi, opt) in rest.withIndex()) {
                Box(Modifier.arrival(opt.id, gi), contentAlignment = Alignment.TopStart) {
                    Column {
                        // Each row gets no extra argument in the fourth slot. It shows as paused
                        // only when both the answer check and optionPaused for the requested id
                        // agree.
                        OptionRow(engine, st, opt, null, paused = leading && optionPaused(opt.id, requested), nameMin = 68, priceMin = 56)
                    }
                }
            }
        }

        // A null moreAvailable counts as zero. A positive count adds a row that sends a fixed
        // request to the engine, tagged "options_rest".
        if ((o?.moreAvailable ?: 0) > 0) {
            Row(
                Modifier.fillMaxWidth().height(40.dp).clickable { engine.sendAsync("Show me the rest of the options", "options_rest") }.testTag("rentafen-options-rest"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText("Want to see more? ", style = t.sans(13.sp, V.t3))
                BasicText("Ask for the rest", style = t.sans(13.sp, V.t1, FontWeight.Medium).copy(textDecoration = TextDecoration.Underline))
            }
        }
    }
}

// Card for the recommended trip option: photo, title and price, details line, reason and actions.
@Composable
private fun PickCard(engine: RentafenEngine, st: AppState, p: TripOption, reason: String?, actionLabel: String) {
    // The card is clipped to a 16dp rounded shape, and its border uses the same shape, so the
    // photo and every child are cut to the rounded corners.
    val t = LocalVType.current
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxSize().clip(shape).background(V.S1)
            .border(1.dp, V.Line, shape).testTag("rentafen-pick-card")
            .probe("options-pick-card"),
    ) {
        // Photo: tap opens detail
        Box(
            Modifier.fillMaxWidth().height(150.dp)
                .clickable(onClickLabel = "Details of the ${p.label}") { engine.openOptionDetail(p.id) },
            contentAlignment = Alignment.TopStart,
        ) {
            // The photo is given square corners because the card's own clip already rounds the top
            // edge.
            OptionPhoto(st.optionImages[p.id], p.label, Modifier.fillMaxSize(), RoundedCornerShape(0.dp))
            // The pick badge sits at the top left with 10dp padding. A held label, when present,
            // goes to the top right, so the two never overlap.
            Box(Modifier.padding(10.dp)) { StatusBadge("OUR PICK", PickMark.OURS) }
            p.heldLabel?.let { PhotoTag(it, Modifier.align(Alignment.TopEnd)) }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 0.dp)) {
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth().height(26.dp), verticalAlignment = Alignment.Bottom) {
                BasicText(
                    p.label,
                    modifier = Modifier.weight(1f),
                    style = t.sans(16.sp, V.T1, FontWeight.Medium, 1.2f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                // A missing price is shown as an em dash so the title row keeps its layout.
                BasicText(p.priceText ?: "—", style = t.serif(22.sp), maxLines = 1)
            }
            Row(Modifier.fillMaxWidth().height(18.dp), verticalAlignment = Alignment.CenterVertically) {
                // Null parts are dropped before joining. For example, category "Light jet", 6
                // seats and no flight time give "Light jet · 6 seats".
                BasicText(listOfNotNull(p.categoryText, p.seats?.let { "$it seats" }, p.flightTimeText).joinToString(" · "),
                    modifier = Modifier.weight(1f), style = t.sans(12.sp, V.T3, lineHeight = 1.3f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                BasicText("all in", style = t.sans(12.sp, V.T3, lineHeight = 1.3f), maxLines = 1)
            }
            Spacer(Modifier.height(8.dp))
            // Reason text in a fixed-height box, up to 3 lines
            Box(Modifier.fillMaxWidth().height(54.dp).probe("options-pick-reason"), contentAlignment = Alignment.TopStart) {
                reason?.let {
                    BasicText(it, style = t.sans(12.5f.sp, V.T2, lineHeight = 1.4f),
                        maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth().height(42.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // The weights 1.6 and 1.0 split the row width after the 8dp gap in a 1.6 to 1
                // ratio. Both the Details button and a tap on the photo open the same option
                // detail.
                LeadButton(actionLabel, solid = true, "rentafen-pick-request", 1.6F) { engine.chooseOptionAsync(p.id) }
                LeadButton("Details", solid = false, "rentafen-pick-details", 1.0F) { engine.openOptionDetail(p.id) }
            }
        }
    }
}

/**
 * Draws the operator's answer in the lead slot, using fixed-height blocks so every answer key has
 * the same layout. The blocks are eyebrow, title, body, an optional price change, up to three
 * steps and a footer. The footer is either a lead button for a routable next step, or a status
 * line with an optional change action.
 */
@Composable
private fun AnswerSlot(
    engine: RentafenEngine,
    st: AppState,
    a: OperatorAnswerView,
    choice: ChoiceView?,
    platform: RentafenPlatform?,
) {
    val t = LocalVType.current
    val shape = RoundedCornerShape(16.dp)
    // A "not_available" answer is treated as quiet, which mutes the eyebrow and tick colours. The
    // list in OptionsModeBody also checks this key to turn off paused rows.
    val quiet = a.key == "not_available"
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .background(V.s1)
            .border(1.dp, V.line, shape)
            .testTag("rentafen-answer-${a.key}")
            .probe("options-answer")
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        BasicText(
            a.eyebrow.uppercase(),
            modifier = Modifier.height(16.dp),
            style = t.eyebrow(if (quiet) V.t3 else V.voice),
            maxLines = 1,
        )
        Spacer(Modifier.height(8.dp))
        Box(modifier = Modifier.fillMaxWidth().height(28.dp)) {
            FitLine(a.title, t.serif(21.sp), 16f)
        }
        Spacer(Modifier.height(6.dp))
        // The body box is a fixed 78dp tall and holds up to four lines, so a short body leaves
        // space rather than pulling the steps upward.
        Box(modifier = Modifier.fillMaxWidth().height(78.dp).testTag("rentafen-answer-body")) {
            BasicText(
                text = a.body,
                style = t.sans(13.5.sp, V.t2, lineHeight = 1.4f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
        }
        // Prices appear only as one was → now line, and only when the two differ.
        Spacer(Modifier.height(10.dp))
        Box(modifier = Modifier.fillMaxWidth().height(22.dp)) {
            val was = a.wasPriceText
            val now = a.nowPriceText
            // Example: a was price of "£4,200" and a now price of "£3,900" show the first struck
            // through, then "  →  £3,900 all in". If the two are equal or either is missing, the
            // 22dp box stays empty but still takes its space.
            if (was != null && now != null && was != now) {
                Row(
                    modifier = Modifier.testTag("rentafen-answer-prices"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BasicText(
                        was,
                        style = t.sans(13.sp, V.t3).copy(
                            textDecoration = TextDecoration.LineThrough,
                        ),
                        maxLines = 1,
                    )
                    BasicText(
                        "  \u2192  $now all in",
                        style = t.sans(13.sp, V.t1, FontWeight.Medium),
                        maxLines = 1,
                    )
                }
            }
        }
        // Up to three steps, falling back to the shared defaults when the answer has none.
        Spacer(Modifier.height(6.dp))
        Column(
            modifier = Modifier.fillMaxWidth().height(66.dp)
                .probe("options-answer-steps"),
        ) {
            // Given five steps, only the first three are drawn. An empty step list is replaced by
            // ANSWER_FALLBACK_STEPS before the cut to three.
            for (s in a.steps.ifEmpty { ANSWER_FALLBACK_STEPS }.take(3)) {
                AnswerStepRow(s = s)
            }
        }
        // Footer: a confirmed answer with a routable next step gets a lead button;
        // otherwise a tick, the status text and, when allowed, the change action.
        Box(Modifier.weight(1f))
        // The weighted empty Box above takes all leftover height, which pins this footer row to
        // the bottom of the card.
        Row(
            modifier = Modifier.fillMaxWidth().height(32.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val hj = st.homeJourney
            val ns = hj?.nextStep
            val route = ns?.action?.let { nextStepRoute(it) }
            // The lead button needs all four: a "confirmed" key, a route that nextStepRoute knows,
            // an action label, and a non-null platform. If any is missing, the tick-and-status
            // footer is shown.
            if (a.key == "confirmed" && route != null && ns.actionLabel != null && platform != null) {
                val scope = rememberCoroutineScope()
                // The remembered lambda launches in the composition's coroutine scope, so a
                // running action is cancelled when the slot leaves composition. The trailing Unit
                // makes the lambda return Unit rather than the launched Job.
                val go: () -> Unit = remember(scope, route, engine, st, platform) {
                    {
                        scope.launch { runOptionsAction(route, engine, st, platform) }
                        Unit
                    }
                }
                LeadButton(
                    label = ns.actionLabel,
                    solid = true,
                    tag = "rentafen-answer-action",
                    weight = 1f,
                    onClick = go,
                )
            } else {
                AnswerTick(c = if (quiet) V.t3 else V.voice)
                Spacer(Modifier.width(8.dp))
                // The request counts as open only when there is a choice, its undo window is still
                // open at the engine's current time, and it has no notice. The time is read when
                // this composes.
                val open = choice != null && choice.canUndo(engine.nowMs()) && choice.notice == null
                // The status text is chosen in order: the answer's asked-at text, then the
                // choice's notice, then a generic line. For example, with neither of the first two
                // and an open undo window, it reads "Your request is saved".
                val text = a.askedAtText
                    ?: choice?.notice
                    ?: if (open) "Your request is saved" else "Your request is with the team"
                BasicText(
                    text = text,
                    style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f),
                    modifier = Modifier.a11yLive().weight(1f, fill = false),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Change is offered while the choice can still change, or, without a
                // choice, while the confirmation can be withdrawn.
                val showUndo = choice?.let { it.notice == null && it.canChange(engine.nowMs()) } ?: hj?.confirmation?.canWithdraw ?: false
                if (showUndo) {
                    BasicText(
                        text = " \u00b7 ",
                        style = t.sans(12.5.sp, V.t2),
                        maxLines = 1,
                    )
                    Box(
                        modifier = Modifier
                            .height(32.dp)
                            .testTag("rentafen-choice-undo")
                            .clickable(onClickLabel = "Change aircraft") { engine.undoChoiceAsync() },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        BasicText(
                            text = "Change aircraft",
                            style = t.sans(12.5.sp, V.voice, FontWeight.Medium, lineHeight = 1.3f),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun AnswerStepRow(s: AnswerStep) {
    val t = LocalVType.current
    Row(Modifier.fillMaxWidth().height(22.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The dot's colour checks now before done, so a step marked both is drawn as current.
        Box(Modifier.size(8.dp).clip(CircleShape).background(when {
            s.now -> V.voice; s.done -> V.t2; else -> V.line2
        }))
        Spacer(Modifier.width(10.dp))
        // The text colour uses the same order, and only the current step gets medium weight.
        BasicText(s.text, style = t.sans(12.5.sp, when {
            s.now -> V.t1; s.done -> V.t2; else -> V.t3
        }, if (s.now) FontWeight.Medium else FontWeight.Normal, 1.30f),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun RowScope.LeadButton(label: String, solid: Boolean, tag: String, weight: Float, onClick: () -> Unit) {
    val t = LocalVType.current
    // The shape is clipped before the background and border are applied, so both follow the pill
    // outline. The content description repeats the label for accessibility.
    Box(Modifier.weight(weight).height(42.dp).testTag(tag)
        .clip(RoundedCornerShape(V.rPill))
        .background(if (solid) V.t1 else Color.Transparent)
        .border(1.dp, if (solid) Color.Transparent else V.line2, RoundedCornerShape(V.rPill))
        .clickable(onClickLabel = label, onClick = onClick)
        .semantics { contentDescription = label }
        .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center) {
        // Label is centred across the full width of the button.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            FitLine(label, t.sans(14.sp, if (solid) V.ink else V.t1, FontWeight.Medium, 1.2f)
                .copy(textAlign = TextAlign.Center), 11f)
        }
    }
}

@Composable
private fun PhotoTag(text: String, modifier: Modifier) {
    val t = LocalVType.current
    Box(
        modifier
            .padding(10.dp)
            .height(20.dp)
            .clip(RoundedCornerShape(V.rPill))
            .background(V.ink.copy(alpha = 0.78f))
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text, style = t.sans(size = 11.sp, color = V.t1, tracking = 1f), maxLines = 1)
    }
}

/** Row of option chips docked over the bottom of the box, faded in and out with an animated alpha. */
@Composable
fun BoxScope.OptionsChipsLayer(engine: RentafenEngine, st: AppState, inset: Dp) {
    val chips = optionsChips(st)
    val shown = chips.isNotEmpty() && st.tab == Tab.TRIPS &&
        !st.compareOpen && !st.statusOpen && !st.feeOpen && !st.cancelOpen &&
        !st.sheetOpen && st.optionDetail == null && st.choose == null &&
        optionsMode(st.homeJourney, st.homeOptions, st.requestedId) == OptionsMode.ASK
    val a by animateFloatAsState(if (shown) 1f else 0f, motionTween(240), label = "options-chips")
    // Nothing is drawn once fully faded out and not meant to be shown.
    if (a == 0f && !shown) return

    // A scrim behind the chips fades from clear at the top to solid by 35% of its height. As alpha
    // goes from 0 to 1 it slides up 10dp, so at alpha 0.5 it is offset by 5dp.
    Box(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = inset)
            .fillMaxWidth()
            .height(56.dp)
            .graphicsLayer {
                alpha = a
                translationY = (1f - a) * 10.dp.toPx()
            }
            .background(
                Brush.verticalGradient(
                    0f to V.ink.copy(alpha = 0f),
                    0.35f to V.ink,
                    1f to V.ink,
                )
            )
    )

    // The chips slide 12dp against the scrim's 10dp, so at alpha 0.5 they are 6dp low. The
    // horizontal padding comes after horizontalScroll, so the 16dp sits inside the scrolled
    // content.
    Row(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = inset + 6.dp)
            .fillMaxWidth()
            .height(32.dp)
            .probe("options-chips")
            .graphicsLayer {
                alpha = a
                translationY = (1f - a) * 12.dp.toPx()
            }
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        chips.forEach { q ->
            val t = LocalVType.current
            // Clicks are enabled only while shown is true, so chips that are fading out cannot
            // send a question. Each tap sends the chip's own text, tagged "options_chip".
            Box(
                Modifier
                    .height(30.dp)
                    .testTag("rentafen-options-chip-" + tagSlug(q))
                    .clip(RoundedCornerShape(V.rPill))
                    .background(V.ink)
                    .border(1.dp, V.line2, RoundedCornerShape(V.rPill))
                    .clickable(enabled = shown, onClickLabel = q) { engine.sendAsync(q, "options_chip") }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(q, style = t.sans(12.sp, V.t1, lineHeight = 1.2f), maxLines = 1)
            }
        }
    }
}

/**
 * Returns the compare's suggested questions for the chips layer, capped at three.
 */
fun optionsChips(st: AppState): List<String> {
    val c = st.compare
    val opts = st.homeOptions?.options
    // Suggested questions only show when the compare covers one of this trip's options.
    val matched = c != null && opts?.any { o -> c.columns.any { it.optionId == o.id } } == true
    // A missing question list gives an empty list. Any questions beyond the third are dropped.
    return if (matched) c?.questions.orEmpty().take(3) else emptyList()
}

@Composable
private fun AnswerTick(c: Color) {
    // The tick is two round-capped strokes whose points are fractions of the width, used for both
    // axes of the square canvas. At 14dp the corner point lands near 5.9dp across and 10.1dp down.
    Canvas(Modifier.size(14.dp)) {
        val w = size.width; val s = 1.6f.dp.toPx()
        drawLine(c, Offset(w * 0.22f, w * 0.53f), Offset(w * 0.42f, w * 0.72f), strokeWidth = s, cap = StrokeCap.Round)
        drawLine(c, Offset(w * 0.42f, w * 0.72f), Offset(w * 0.80f, w * 0.28f), strokeWidth = s, cap = StrokeCap.Round)
    }
}

/**
 * The crossfade key's prefix selects the card. An "ask:" key with a null pick, or an "answer:" key
 * with a null answer, gives an empty box that still fills the slot. The pick's reason comes from
 * the options' shared recommended reason first, then the pick's own.
 */
@Composable
private fun optionsModeBodyRow(k: String, pick: TripOption?, engine: RentafenEngine, st: AppState, o: TripOptions?, j: JourneyView?, answer: OperatorAnswerView?, choice: ChoiceView?, platform: RentafenPlatform?) { if (k.startsWith("ask:") && pick != null) { PickCard(engine, st, pick, o?.recommendedReason ?: pick.recommendedReason, optionActionLabel(j)) } else if (k.startsWith("answer:") && answer != null) { AnswerSlot(engine, st, answer, choice, platform) } else { Box(Modifier.fillMaxSize()) } }

/** Runs a next-step route from the answer's lead button (routes from [nextStepRoute]). */
suspend fun runOptionsAction(route: String, engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    // Only these four route strings do anything. The when has no else branch, so any other route
    // returns without acting.
    when (route) {
        "open:travellers" -> engine.openTravellerForm(0)
        "link:agreement" -> readAndSign(engine, platform)
        "open:fee" -> engine.openFee()
        "agent:flight_brief" -> engine.send("Show me the flight brief", "flight_brief")
    }
}
