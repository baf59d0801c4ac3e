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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null route shows an empty label.
 */
@Composable
private fun SecureScreenViewContent(engine: RentafenEngine, route: String?, t: VType) {
        // The weighted label takes the width left after the button and spacer, so long routes stay
        // on one ellipsized line.
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp)
                .probe("secure-header"),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Close button: 40 dp hit target around an 18 dp glyph.
            Box(
                Modifier
                    .hitTarget(40.dp)
                    .clip(CircleShape)
                    .clickable { engine.closeFee() }
                    .semantics {
                        // The glyph is drawn rather than text, so this is the only label screen
                        // readers can announce.
                        contentDescription = "Close secure view"
                    },
                contentAlignment = Alignment.Center
            ) {
                Canvas(Modifier.size(18.dp)) {
                    val w = size.width
                    val h = size.height
                    // The cross is inset 22% on each side; on the 18 dp canvas that is about 4 dp,
                    // so each stroke spans roughly 4 dp to 14 dp.
                    val pad = w * 0.22f
                    // The stroke is converted here so it stays 1.6 dp at any screen density.
                    drawLine(V.T2, Offset(pad, h * 0.22f), Offset(w - pad, h * 0.78f), 1.6.dp.toPx())
                    drawLine(V.T2, Offset(w - pad, h * 0.22f), Offset(pad, h * 0.78f), 1.6.dp.toPx())
                }
            }

            Spacer(Modifier.width(6.dp))

            // Route label.
            BasicText(
                text = route.orEmpty(),
                modifier = Modifier
                    .weight(1f),
                style = t.sans(14.sp, V.T2, FontWeight.Medium, 1.2f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

        }

}
