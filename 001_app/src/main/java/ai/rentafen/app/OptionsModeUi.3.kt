/*
 * Renders the body of the choose-an-option screen: a one-line subtitle, the status clock, a
 * fixed-height lead area, then the other options and an optional prompt to ask for more. The mode
 * picks the lead: ASK shows the engine's pick, while other modes show the answered option or fall
 * back to the requested one. The same lead id is passed to optionsRest to build the list below.
 * Taps go back to the engine through setAlert, openCompareAsync and sendAsync.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import net.seq1.kit.ui.Strokes
import net.seq1.kit.ui.motionTween

/** The choose-an-option mode. The explicit [mode] fills the top with the lead option; every other option lives in the compact list below ([OptionRow]). */
@Composable
fun OptionsModeBody(engine: RentafenEngine, st: AppState, mode: OptionsMode, platform: RentafenPlatform?) {
    val t = LocalVType.current
    val j = st.homeJourney
    val o = st.homeOptions
    val requested = st.requestedId
    // A choice only counts for the trip that is on home now.
    val spoken = st.choice?.takeIf { it.tripId == st.homeTrip?.id }
    // Only ANSWER builds a resolved view, so in every other mode resolved is null and drives the
    // fallbacks further down.
    val resolved = if (mode == OptionsMode.ANSWER) answerView(j, spoken) else null

    val sub = optionsSubLine(j, o, resolved)
    BasicText(
        text = sub,
        style = t.sans(12.5.sp, V.t2, lineHeight = 1.3f),
        modifier = probe(Modifier.fillMaxWidth().height(22.dp), "options-sub").testTag("rentafen-options-sub"),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )

    StatusClockBlock(j?.statusLine, engine::nowMs)

    // On ANSWER the answered option leads, falling back to the requested one.
    Spacer(Modifier.height(8.dp))
    val lead = o?.pick
    // The elvis binds inside the else branch. Outside ASK, a null resolved view or a null optionId
    // falls back to requested. In ASK a missing pick leaves leadId null.
    val leadId = if (mode == OptionsMode.ASK) lead?.id else resolved?.optionId ?: requested

    // The fixed 336dp height keeps the list below in the same place whatever the lead area shows,
    // including when it is empty.
    Box(probe(Modifier.fillMaxWidth().height(336.dp), "options-lead")) {
        // The content ignores the state and reads the outer values. A fade runs only when this key
        // string changes, for example from "ask:a" to "ask:b". Outside ASK the key follows only
        // resolved, so it reads "answer:null" whenever there is no resolved view.
        Crossfade(
            targetState = if (mode == OptionsMode.ASK) "ask:${lead?.id}" else "answer:${resolved?.key}",
            animationSpec = motionTween(240),
            label = "options-lead",
        ) { _ ->
            if (mode == OptionsMode.ASK) {
                // The station map is passed only on the option it was resolved for.
                OptionHero(lead!!, engine::setAlert, platform, station = st.station?.takeIf { st.stationOptionId == lead.id }, focused = lead.id == requested)
            } else if (resolved != null) {
                // Every mode other than ASK lands here, and only ANSWER builds a resolved view;
                // without one the requested option leads.
                AnswerHero(resolved, engine::setAlert, stations = j?.legs?.filter { it.stationPicks.isNotEmpty() }.orEmpty(), stationServing = st.stationOptionId.takeIf { answerServes(resolved.key) })
            } else {
                // If no option matches the requested id, the lead area stays blank.
                o?.options?.firstOrNull { it.id == requested }?.let { r ->
                    OptionHero(r, engine::setAlert, platform, station = st.station?.takeIf { st.stationOptionId == r.id }, focused = true)
                }
            }
        }
    }

    val rest = optionsRest(o, leadId)
    Column(probe(Modifier.fillMaxWidth(), "options-list")) {
        // The header and rows need a non-empty rest. The more-options row below sits outside this
        // check, so it can still show when rest is empty.
        if (rest.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Row(probe(Modifier.fillMaxWidth().height(36.dp), "options-section"), verticalAlignment = Alignment.CenterVertically) {
                BasicText(
                    text = (if (mode == OptionsMode.ASK) "Also suitable" else "Your other options").uppercase(Locale.ROOT),
                    style = t.eyebrow(V.t3),
                    maxLines = 1,
                    modifier = Modifier.a11yHeading().weight(1f),
                )
                // n counts all options, including the lead. With three options, ASK reads "Compare
                // all " followed by countWord(3).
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
                // The arrival modifier is keyed by the option id and its position in rest.
                Box(Modifier.arrival(opt.id, gi), contentAlignment = Alignment.TopStart) {
                    Column {
                        // paused needs both conditions: the answer key is not "not_available", and
                        // optionPaused reports true for this option against the requested id.
                        OptionRow(engine, st, opt, null, paused = leading && optionPaused(opt.id, requested), nameMin = 68, priceMin = 56)
                    }
                }
            }
        }

        // A null moreAvailable counts as zero. Tapping sends a fixed request tagged "options_rest"
        // to the engine.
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
