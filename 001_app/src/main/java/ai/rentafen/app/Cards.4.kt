/*
 * Draws a pill button and a trip-search card from a loosely typed JSON object. TripCard takes
 * route details from the first entry of "legs" when it can, and otherwise from top-level keys. It
 * shows a route strip with a pulsing dot, then an optional matched-flight section decoded from a
 * second JSON string, then an actions row. Every button reports a tap through onAction with a
 * short kind key and a text message, and the card's buttons are built with CardButton.
 */
package ai.rentafen.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/**
 * One fixed height keeps every pill the same size whatever its label, so pills line up in a row.
 */
private val CARD_BUTTON_HEIGHT: Dp = 36.dp

@Composable
fun CardButton(label: String, solid: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    // Pill button — single line (maxLines = 1, no soft wrap), ellipsized when too long.
    val T = LocalVType.current
    // The test tag comes from the label through tagSlug, so renaming a label also changes the tag
    // that tests look up.
    Box(
        modifier = Modifier
            .testTag("rentafen-pill-" + tagSlug(label))
            .height(CARD_BUTTON_HEIGHT)
            .graphicsLayer {
                // A disabled pill is drawn at 40% opacity, and clickable also gets enabled, so
                // taps are ignored and not just shown as off.
                alpha = if (enabled) 1f else 0.40f
                scaleX = 1f; scaleY = 1f
                rotationZ = 0f
            }
            .clip(RoundedCornerShape(V.rPill))
            .background(if (solid) V.t1 else Color.Transparent)
            .border(
                1.dp, if (solid) Color.Transparent else V.line2,
                RoundedCornerShape(V.rPill),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Colors swap with solid: a filled pill has a V.t1 background and V.ink text, while an
        // outlined one has V.t1 text on a transparent fill with a V.line2 border.
        BasicText(
            text = label,
            style = T.sans(14.sp, if (solid) V.ink else V.t1, FontWeight.Medium, 1.2f)
                .copy(textAlign = TextAlign.Center),
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
        )
    }
}

// ════════════════ Trip-search card (route strip + matched flight) ════════════════
@Composable
private fun TripCard(d: JsonObject, onAction: (String, String) -> Unit) {
    // Only the first leg is read. If "legs" is empty or its first element is not an object, leg is
    // null and every field below falls back to top-level keys.
    val leg = arr(d, "legs").firstOrNull() as? JsonObject
    // Order of preference: the airport's iata_code, then icao_code, then the leg's raw
    // origin_query, then the top-level "origin". For example, an origin_airport with no codes and
    // an origin_query of "Paris" gives "Paris".
    val origin = leg?.let { obj(it, "origin_airport")?.let { a -> str(a, "iata_code") ?: str(a, "icao_code") } }
        ?: leg?.let { str(it, "origin_query") } ?: str(d, "origin")
    val destination = leg?.let { obj(it, "destination_airport")?.let { a -> str(a, "iata_code") ?: str(a, "icao_code") } }
        ?: leg?.let { str(it, "destination_query") } ?: str(d, "destination")
    // The leg's "date" (or the top-level departure_date) is shown in Day's short form. When
    // Day.parse yields null, the leg's free-text date_text is used instead.
    val date = Day.parse(leg?.let { str(it, "date") } ?: str(d, "departure_date"))?.short
        ?: leg?.let { str(it, "date_text") }
    // 1 gives "1 passenger" and 3 gives "3 passengers". Zero also takes the plural, and a missing
    // key hides the label.
    val pax = int_(d, "passengers")?.let { "$it passenger" + if (it == 1) "" else "s" }
    CardFrame {
        Column {
            // route strip
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(20.dp, 16.dp, 20.dp, 14.dp),
            ) {
                Column {
                    MonoText(origin ?: "—", fontSize = 26.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp)
                    Spacer(Modifier.height(4.dp))
                    // The subtitle prefers the airport's name over the raw query, so it can differ
                    // from the code shown above it.
                    MonoText(leg?.let { l -> obj(l, "origin_airport")?.let { str(it, "name") } }
                        ?: leg?.let { str(it, "origin_query") } ?: "—",
                        fontSize = 10.5.sp, color = V.t3, letterSpacing = 0.8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Equal-weight spacers split the leftover width evenly on both sides of the date
                // column.
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(horizontal = 18.dp)) {
                    // The dot's alpha runs from 0.2 to 1 over 1100 ms, then reverses, and repeats
                    // for as long as the card is composed.
                    val pulse by rememberInfiniteTransition(label = "v").animateFloat(
                        0.2f, 1f, infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "v")
                    Box(Modifier.size(5.dp).clip(CircleShape).background(V.t1.copy(alpha = pulse)))
                    Spacer(Modifier.height(4.dp))
                    MonoText(date ?: "—", fontSize = 10.sp, color = V.t3, letterSpacing = 0.9.sp)
                }
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.End) {
                    MonoText(destination ?: "—", fontSize = 26.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.4).sp)
                    Spacer(Modifier.height(4.dp))
                    MonoText(leg?.let { l -> obj(l, "destination_airport")?.let { str(it, "name") } }
                        ?: leg?.let { str(it, "destination_query") } ?: "—",
                        fontSize = 10.5.sp, color = V.t3, letterSpacing = 0.8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            // matched flight
            val matchedStr = str(d, "matched_flight")
            // matched_flight holds JSON as a string. If it is absent or parseObj yields null, the
            // whole section is skipped, divider included.
            if (matchedStr != null) {
                val mf = parseObj(matchedStr)
                if (mf != null) {
                    Divider()
                    Column(Modifier.padding(20.dp, 16.dp, 20.dp, 18.dp)) {
                        // The header falls back from ident to callsign, then to fixed text.
                        MonoText(str(mf,"ident") ?: str(mf,"callsign") ?: "matched flight", fontSize = 10.sp, color = V.t3, letterSpacing = 1.sp)
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column {
                                // The route appears only when both origin and destination are
                                // present; otherwise a dash is shown.
                                MonoText(
                                    str(mf,"origin")?.let { o -> str(mf,"destination")?.let { "$o → $it" } } ?: "—",
                                    fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                )
                                Spacer(Modifier.height(2.dp))
                                // Only airline and status get defaults here; departure_time may
                                // reach watchLine as null.
                                MonoText(
                                    watchLine(
                                        str(mf,"airline") ?: "—",
                                        str(mf,"departure_time"),
                                        str(mf,"status") ?: "scheduled",
                                        neg(mf,"delay_minutes"),
                                    ),
                                    fontSize = 10.5.sp, color = V.t2, letterSpacing = 0.3.sp,
                                )
                            }
                            Spacer(Modifier.weight(1f))
                            CardButton("Track →", solid = true) {
                                // The message is "track " plus ident or callsign; if both are
                                // missing, it is just "track " with a trailing space.
                                onAction("watch", "track ${str(mf,"ident") ?: str(mf,"callsign") ?: ""}")
                            }
                        }
                    }
                }
            }

            // actions row
            Divider()
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(16.dp, 12.dp),
            ) {
                // Expand is always offered, whatever the data holds.
                CardButton("Expand search", solid = false) { onAction("expand", "Expand the search window to find a flight") }
                // This uses the top-level origin and destination, not the leg values shown above.
                // The button is disabled when departure_date is missing, the value its message
                // interpolates.
                if (str(d, "origin") != null && str(d, "destination") != null) {
                    CardButton("Find return leg", solid = false, enabled = str(d, "departure_date") != null) {
                        // The endpoints are swapped for the return: origin LHR and destination JFK
                        // give "And the return JFK to LHR leg around <departure_date>."
                        onAction("return", "And the return ${str(d,"destination")} to ${str(d,"origin")} leg around ${str(d,"departure_date")}.")
                    }
                }
                // The weighted spacer pushes the passenger label to the row's right end.
                Spacer(Modifier.weight(1f))
                pax?.let { p2 -> MonoText(p2, fontSize = 10.5.sp, color = V.t3, letterSpacing = 1.sp, padding = PaddingValues(end = 4.dp)) }
            }
        }
    }
}
