package ai.rentafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Header composable that draws the eyebrow, the edit-trip button and the route title.
@Composable
fun OptionsModeHeader(engine: RentafenEngine, trip: TripView, lead: String, leadVoice: Boolean) {
    val t = LocalVType.current
    Column(
        modifier = Modifier.fillMaxWidth().probe("options-header"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier.fillMaxWidth().height(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // Locale.ROOT keeps uppercasing the same on every device locale. Weight 1f gives the
            // eyebrow only the width the Edit button leaves, so long text ellipsizes instead of
            // pushing the button off.
            BasicText(
                text = optionsEyebrow(trip, lead).uppercase(Locale.ROOT),
                modifier = Modifier.weight(1f),
                style = t.eyebrow(if (leadVoice) V.voice else V.t3),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // remember(engine) keeps one click lambda per engine across recompositions. Padding
            // comes after clickable, so the 12dp start gap is still part of the tap area.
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
        Row(modifier = Modifier.height(34.dp).testTag("rentafen-options-title"), verticalAlignment = Alignment.CenterVertically) {
            // fill = false lets a short title keep its natural width, while a long one still
            // shrinks and ellipsizes.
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
