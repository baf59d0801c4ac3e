/*
 * Draws the confirmation sheet over a dimmed scrim from the JSON object that confirmSheetLambda1
 * derives from the shared last state, and draws nothing when that yields null. Each line of offer
 * text is read by key through str, strs, int_ and num, with a fixed placeholder when a key is
 * absent. The engine is used only to close the sheet, and the Confirm pill launches commitConfirm
 * on the given scope. The DeskUi state supplies the busy flag and an error that fills the refusal
 * slot only when the object carries no refusal.
 */
package ai.rentafen.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Animated content of the confirmation sheet: scrim, offer summary, refusal line and the two pills.
@Composable private fun AnimatedVisibilityScope.confirmSheetContent(engine: DeskEngine, last: MutableState<JsonObject?>, t: VType, st: DeskUi, scope: CoroutineScope) {
        // Returning here leaves the scope empty, so a null object shows neither the scrim nor the
        // sheet.
        val s = confirmSheetLambda1(last) ?: return
        Box(
            modifier = scrimTaps(Modifier.fillMaxSize().background(V.scrim)) {
                engine.closeConfirm()
            },
            contentAlignment = Alignment.Center,
        ) {
            // The empty clickable handler makes taps inside the sheet land on the sheet, so only
            // taps on the bare scrim reach closeConfirm.
            Column(
                modifier = probe(
                    Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(16.dp)
                        .clip(RoundedCornerShape(V.rSheet)).background(V.s2)
                        .clickable {}
                        .padding(20.dp),
                    "desk-confirm-sheet",
                ),
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BasicText(
                    "Confirm option ${str(s, "option_letter") ?: ""}",
                    modifier = a11yHeading(Modifier),
                    style = t.serif(24.sp),
                )
                Spacer(Modifier.height(6.dp))
                // Empty lists join to "", which ifEmpty turns into null, so listOfNotNull drops
                // them; with only category "Midsize", a two-stop route A, B and pax 1, the line
                // reads "Midsize · A → B · 1 passenger".
                val facts = listOfNotNull(
                    str(s, "aircraft_type") ?: str(s, "category"),
                    strs(s, "route").joinToString(" → ").ifEmpty { null },
                    strs(s, "dates").joinToString(", ").ifEmpty { null },
                    int_(s, "pax")?.let { if (it == 1) "1 passenger" else "$it passengers" },
                )
                BasicText(
                    facts.joinToString(" · "),
                    style = t.sans(14.sp, V.t2, lineHeight = 1.3f),
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
                Spacer(Modifier.height(12.dp))
                // A supplied total_line wins; otherwise, with currency "EUR" and no all_in_price,
                // the text "All in: EUR " is trimmed to "All in: EUR".
                val total = str(s, "total_line") ?: run {
                    val cur = str(s, "currency") ?: ""
                    val amt = num(s, "all_in_price")?.let { thousands(it) } ?: ""
                    "All in: $cur $amt".trim()
                }
                BasicText(
                    total,
                    modifier = probe(Modifier, "desk-confirm-total"),
                    style = t.sans(16.sp, V.t1, FontWeight.Medium, lineHeight = 1.3f),
                )
                Spacer(Modifier.height(12.dp))
                Eyebrow("If they ask how payment works")
                Spacer(Modifier.height(4.dp))
                // A single space, not an empty string, keeps one line of height when the key is
                // missing, so the blocks below stay in the same place.
                BasicText(
                    str(s, "talking_point") ?: " ",
                    style = t.sans(13.sp, V.t2, lineHeight = 1.35f),
                )
                Spacer(Modifier.height(8.dp))
                Eyebrow("Why the fee upfront")
                Spacer(Modifier.height(4.dp))
                BasicText(
                    str(s, "why_upfront") ?: " ",
                    style = t.sans(13.sp, V.t2, lineHeight = 1.35f),
                )
                Spacer(Modifier.height(8.dp))
                BasicText(
                    str(s, "fee_pushback") ?: " ",
                    style = t.sans(13.sp, V.t2, lineHeight = 1.35f),
                )
                BasicText(
                    str(s, "beyond_screen") ?: " ",
                    style = t.sans(12.sp, V.t3, lineHeight = 1.35f),
                )
                Spacer(Modifier.height(12.dp))
                // Fixed-height slot for the refusal or error line.
                Box(
                    modifier = probe(Modifier.fillMaxWidth().height(22.dp), "desk-confirm-refusal"),
                ) {
                    // A refusal inside the offer takes precedence over the screen-level error, and
                    // the 22dp box keeps the pills from moving when the line appears or
                    // disappears.
                    val refusal = str(s, "refusal") ?: st.error
                    if (refusal != null) {
                        BasicText(
                            refusal,
                            modifier = a11yLive(Modifier),
                            style = t.sans(13.sp, V.signal),
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Pill("Not yet", primary = false, onClick = { engine.closeConfirm() })
                    Box(modifier = probe(Modifier, "desk-confirm-commit")) {
                        // Only a refusal in the offer or a busy state disables Confirm; an error
                        // from st.error is shown but leaves the pill enabled.
                        Pill("Confirm", primary = true,
                            enabled = str(s, "refusal") == null && !st.busy,
                            onClick = { scope.launch { commitConfirm(engine) } },
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // When undo_minutes is absent or not read as an integer, the text falls back to 10
                // minutes.
                BasicText(
                    "You can undo for ${int_(s, "undo_minutes") ?: 10} minutes. Then the system takes over; you never send invoices, links or contracts.",
                    style = t.sans(12.sp, V.t3, lineHeight = 1.3f),
                )
            }
        }
}
