/*
 * Renders the recommended trip option as one card that fills its parent: a tappable photo with an
 * "OUR PICK" badge and an optional held tag, a title and price row, a details line, a reason box
 * and two action buttons. Each tap goes to the engine with the option's id, where the photo and
 * Details open the option detail and the solid button calls chooseOptionAsync. The photo comes
 * from AppState's optionImages map, keyed by that same id. Every row has a fixed height, so the
 * card keeps its layout whichever optional fields are missing.
 */
package ai.rentafen.app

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card for the recommended trip option: photo, title and price, details line, reason and actions.
@Composable
private fun PickCard(engine: RentafenEngine, st: AppState, p: TripOption, reason: String?, actionLabel: String) {
    val t = LocalVType.current
    val shape = RoundedCornerShape(16.dp)
    Column(
        probe(
            Modifier.fillMaxSize().clip(shape).background(V.S1)
                .border(1.dp, V.Line, shape).testTag("rentafen-pick-card"),
            "options-pick-card",
        ),
    ) {
        // Photo: tap opens detail
        Box(
            Modifier.fillMaxWidth().height(150.dp)
                .clickable(onClickLabel = "Details of the ${p.label}") { engine.openOptionDetail(p.id) },
            contentAlignment = Alignment.TopStart,
        ) {
            // The map lookup yields null when no image is stored for this id, and that null is
            // passed on as is. The corners are square here because the outer Column already clips
            // the card to its 16dp rounded shape.
            OptionPhoto(st.optionImages[p.id], p.label, Modifier.fillMaxSize(), RoundedCornerShape(0.dp))
            Box(Modifier.padding(10.dp)) { StatusBadge("OUR PICK", PickMark.OURS) }
            // The tag is drawn only when heldLabel is non-null, and it sits at the top end,
            // opposite the badge.
            p.heldLabel?.let { PhotoTag(it, Modifier.align(Alignment.TopEnd)) }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 0.dp)) {
            Spacer(Modifier.height(12.dp))
            // Aligning the row to the bottom sets the 16sp title on the same bottom line as the
            // larger 22sp price.
            Row(Modifier.fillMaxWidth().height(26.dp), verticalAlignment = Alignment.Bottom) {
                // Because of weight(1f), the title takes only the width the price leaves, so a
                // long title is cut with an ellipsis and never pushes the price off the card.
                BasicText(
                    p.label,
                    modifier = Modifier.weight(1f),
                    style = t.sans(16.sp, V.T1, FontWeight.Medium, 1.2f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                BasicText(p.priceText ?: "—", style = t.serif(22.sp), maxLines = 1)
            }
            Row(Modifier.fillMaxWidth().height(18.dp), verticalAlignment = Alignment.CenterVertically) {
                // Null parts are dropped before joining. For example, category "Midsize", seats 6
                // and no flight time give "Midsize · 6 seats", and if all three are null the line
                // is empty.
                BasicText(listOfNotNull(p.categoryText, p.seats?.let { "$it seats" }, p.flightTimeText).joinToString(" · "),
                    modifier = Modifier.weight(1f), style = t.sans(12.sp, V.T3, lineHeight = 1.3f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                BasicText("all in", style = t.sans(12.sp, V.T3, lineHeight = 1.3f), maxLines = 1)
            }
            Spacer(Modifier.height(8.dp))
            // Reason text in a fixed-height box, up to 3 lines
            Box(probe(Modifier.fillMaxWidth().height(54.dp), "options-pick-reason"), contentAlignment = Alignment.TopStart) {
                // When reason is null the box stays empty but keeps its 54dp height, so the
                // buttons do not move.
                reason?.let {
                    BasicText(it, style = t.sans(12.5f.sp, V.T2, lineHeight = 1.4f),
                        maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth().height(42.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // The solid button starts choosing this option by id, while Details opens the same
                // detail view as a tap on the photo.
                LeadButton(actionLabel, solid = true, "rentafen-pick-request", 1.6F) { engine.chooseOptionAsync(p.id) }
                LeadButton("Details", solid = false, "rentafen-pick-details", 1.0F) { engine.openOptionDetail(p.id) }
            }
        }
    }
}
