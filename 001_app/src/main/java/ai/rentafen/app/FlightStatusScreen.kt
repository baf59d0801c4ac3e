/*
 * Draws the flight-status screen as a scrolling page whose header holds a back link and the trip's
 * place. The body stacks the live status clock, an optional disruption panel, one row per timeline
 * step and the brief card. All of it is read from AppState on each recomposition, and the back
 * link calls engine.closeFlightStatus.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The flight-status screen over the trip while [AppState.statusOpen]: the live status clock, a
 * confirmed disruption, the timeline steps and the flight brief.
 */
@Composable
fun FlightStatusScreen(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    // A timeline loaded for another trip is ignored, so the screen never shows one trip's steps
    // under another trip's heading.
    val tl = st.timeline?.takeIf { it.tripId == st.homeTrip?.id }
    ScrollingScreen(
        "flight-status",
        header = {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Center) {
                TextLink("‹ Back", quiet = true) { engine.closeFlightStatus() }
                // Falls back to "Your flight" while no home trip is loaded.
                BasicText(st.homeTrip?.place ?: "Your flight", Modifier.a11yHeading(), style = t.serif(24.sp), maxLines = 1)
            }
        },
    ) {
        // The clock gets engine::nowMs as a function rather than a timestamp, so it reads the
        // engine's time itself whenever it needs it.
        StatusClockBlock(st.homeJourney?.statusLine, engine::nowMs)
        tl?.disruption?.let { d ->
            Column(
                Modifier.fillMaxWidth().padding(vertical = 10.dp).probe("status-disruption")
                    .clip(RoundedCornerShape(V.rCard)).background(V.s2).padding(16.dp),
            ) {
                BasicText(d.title, style = t.sans(15.sp, V.signal, V.currentWeight))
                Spacer(Modifier.height(6.dp))
                BasicText(d.text, Modifier.a11yLive(), style = t.sans(13.sp, V.t2, lineHeight = 1.4f))
            }
        }
        Spacer(Modifier.height(8.dp))
        // The placeholder shows only when there is no matching timeline; a timeline with an empty
        // step list shows nothing here.
        if (tl == null) BasicText("Your flight's progress will appear here.", style = t.sans(13.sp, V.t3))
        tl?.steps?.forEach { s ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp).probe("status-step-" + tagSlug(s.key)), verticalAlignment = Alignment.Top) {
                // Done and current steps both get the lit dot, but only the current step also gets
                // the heavier label weight.
                Box(Modifier.padding(top = 5.dp).size(10.dp).clip(CircleShape).background(if (s.done || s.current) V.voice else V.line2))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    BasicText(s.label, style = t.sans(15.sp, if (s.done || s.current) V.t1 else V.t3, if (s.current) V.currentWeight else androidx.compose.ui.text.font.FontWeight.Normal))
                    s.detail?.let { BasicText(it, style = t.sans(12.5.sp, V.t3, lineHeight = 1.35f)) }
                }
            }
        }
        tl?.brief?.let { b ->
            Spacer(Modifier.height(16.dp))
            Column(Modifier.fillMaxWidth().probe("status-brief").clip(RoundedCornerShape(V.rCard)).background(V.s2).padding(16.dp)) {
                // The brief's title is shown uppercased as the card's eyebrow.
                BasicText(b.title.uppercase(), style = t.eyebrow(V.t3))
                Spacer(Modifier.height(8.dp))
                b.lines.forEach { (label, text) -> InfoRow(label, text) }
                // The extra lines keep this order and skip any that are null; for example, when
                // only bring is "passport", the result is a single "Bring: passport" line.
                listOfNotNull(b.aircraftNow, b.handlingText, b.bring?.let { "Bring: $it" }).forEach {
                    Spacer(Modifier.height(8.dp))
                    BasicText(it, style = t.sans(13.sp, V.t2, lineHeight = 1.4f))
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
