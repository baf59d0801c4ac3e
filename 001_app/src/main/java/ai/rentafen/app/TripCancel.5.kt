/*
 * Lays out the cancel-terms header as a horizontal row: a circular tappable box that calls
 * engine.closeCancel() and draws an icon, a fixed 6dp gap, then a one-line title.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header of the cancel-terms screen: a row with a close control and the title.
// cancelTermsScreenDescription and cancelTermsScreenIcon are declared elsewhere in this file.

@Composable
private fun CancelTermsHeader(engine: RentafenEngine, terms: CancelTerms?, type: VType) {
    Row(
        Modifier.fillMaxSize().padding(horizontal = 16.dp).probe("cancel-header"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before clickable, so the press indication is drawn inside the circle rather
        // than a square; semantics sits on this same box so the description belongs to the
        // tappable element.
        Box(
            Modifier.hitTarget(40.dp)
                .clip(CircleShape)
                .clickable { engine.closeCancel() }
                .semantics { cancelTermsScreenDescription(this) },
            contentAlignment = Alignment.Center,
        ) {
            // The 18dp canvas is centered inside the 40dp box, leaving space around the icon.
            Canvas(Modifier.size(18.dp)) { cancelTermsScreenIcon(this) }
        }
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the title all width left after the box and spacer, so a long title ends
        // in an ellipsis on one line; a null terms shows "Cancel".
        BasicText(terms?.title ?: "Cancel", Modifier.weight(1f),
            style = type.sans(15.sp, V.t2, FontWeight.Medium, 1.2f),
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
