/*
 * Renders the day plan as an overlay built from the JSON object in DeskUi.day, reading its shape
 * text, appointments, breaks and upcoming shifts through the str, arr and num helpers. Tapping the
 * scrim or Done calls engine.closeDay. Swap buttons run swapDay in a coroutine tied to this
 * composition and are disabled while st.busy is set. dayPlanSheetLabel turns each break into a
 * short paid or unpaid hours label.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// The day plan sheet: a full-screen scrim holding the day's shift, appointments,
// breaks and upcoming shifts, with swap and done actions.
@Composable
private fun DayPlanSheet(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // A missing day becomes an empty object, so every section below shows its empty-state text.
    val day = st.day ?: JsonObject(emptyMap())
    Box(
        Modifier.fillMaxSize().background(V.scrim).scrimTaps { engine.closeDay() },
        contentAlignment = Alignment.Center,
    ) {
        // The empty clickable consumes taps on the card, so they never reach the scrim handler
        // that closes the sheet.
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(16.dp)
                .clip(RoundedCornerShape(V.rSheet)).background(V.s2)
                .clickable {}.padding(20.dp).probe("desk-day")
        ) {
            BasicText("Your day", Modifier.a11yHeading(), style = t.serif(24.sp))
            Spacer(Modifier.height(6.dp))
            BasicText(str(day, "shape") ?: "No shift today.", style = t.sans(14.sp, color = V.t2), maxLines = 3)

            run {
                Spacer(Modifier.height(12.dp)); Eyebrow("Appointments")
                val appts = arr(day, "appointments").mapNotNull { it as? JsonObject }
                if (appts.isEmpty()) BasicText("None booked.", style = t.sans(14.sp, color = V.t3))
                // Only the first six appointments are listed, and any beyond that are not shown.
                appts.take(6).forEach { a ->
                    BasicText("${deskClock(str(a, "at"))}  ${str(a, "label") ?: "Call"}", style = t.sans(14.sp))
                }
            }
            run {
                Spacer(Modifier.height(10.dp)); Eyebrow("Breaks")
                val breaks = arr(day, "breaks").mapNotNull { it as? JsonObject }
                // Labels are joined with two spaces. An empty break list yields an empty string,
                // which ifEmpty replaces with the fallback.
                BasicText(
                    breaks.joinToString("  ") { dayPlanSheetLabel(it) }
                        .ifEmpty { "Taken as you go." },
                    style = t.sans(14.sp),
                    maxLines = 2,
                )
            }
            run {
                Spacer(Modifier.height(10.dp)); Eyebrow("Coming up")
                val upcoming = arr(day, "upcoming").mapNotNull { it as? JsonObject }
                if (upcoming.isEmpty()) BasicText("No other shifts booked.", style = t.sans(14.sp, color = V.t3))
                upcoming.take(4).forEach { sh ->
                    val dd = Day.parse(str(sh, "starts_at"))
                    Row(Modifier.fillMaxWidth().height(40.dp), verticalAlignment = Alignment.CenterVertically) {
                        BasicText("${dd?.short ?: ""}  ${deskClock(str(sh, "starts_at"))}–${deskClock(str(sh, "ends_at"))}",
                            Modifier.weight(1f), style = t.sans(14.sp))
                        val sid = str(sh, "shift_id")
                        if (sid != null && dd != null) {
                            // rememberCoroutineScope cancels the launched swap if this sheet
                            // leaves the composition.
                            Pill("Swap a day", primary = false, enabled = !st.busy,
                                onClick = { scope.launch { swapDay(engine, sid, dd) } })
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Pill("Done", primary = true, onClick = { engine.closeDay() })
        }
    }
}

private fun dayPlanSheetLabel(b: JsonObject): CharSequence {
    // A missing hours value counts as zero.
    val h = num(b, "hours") ?: 0.0
    // Whole numbers print without a decimal, so 3.0 gives "3", while 1.5 keeps its fraction as
    // "1.5".
    val amt = if (kotlin.math.abs(h - kotlin.math.round(h)) < 1e-6) h.toLong().toString()
    else h.toString().trimEnd('0').trimEnd('.')
    // Paid or unpaid depends only on paid_hours being above zero. For example, hours 1.5 with
    // paid_hours missing gives "Unpaid 1.5 hours".
    return "${if ((num(b, "paid_hours") ?: 0.0) > 0.0) "Paid" else "Unpaid"} $amt hours"
}
