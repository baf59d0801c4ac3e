package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The secure card: a tappable title that opens the fee terms, the hold line,
// one row per step, and a single action for the current step.
@Composable
internal fun SecureSlotCard(engine: RentafenEngine, sec: SecureView, checking: Boolean) {
    val t = LocalVType.current
    val steps = sec.stepsFor(checking)
    // One lambda serves the title and the action, so both always trigger the same fee request.
    val open = { engine.openFeeAsync() }

    Column(Modifier.fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxWidth()
                .height(AGREEMENT_CARD_HEIGHT)
                .probe("secure-card")
                .clip(RoundedCornerShape(V.RCard))
                .background(V.S1)
                .border(1.dp, V.Line, RoundedCornerShape(V.RCard))
                .padding(16.dp)
        ) {
            // The title opens the subject's terms.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClickLabel = "Open " + sec.title, onClick = open)
                    .semantics {
                        contentDescription = sec.title
                    }
            ) {
                FitLine(sec.title, t.serif(21.sp), 18f)
            }
            Spacer(Modifier.height(2.dp))
            // Fixed height and one line keep the stepper from shifting when the hold text is long.
            BasicText(
                sec.holdText,
                Modifier.height(18.dp),
                style = t.sans(12.5.sp, V.T2, lineHeight = 1.3f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(10.dp))

            // Stepper: a 16dp marker (current = voice fill, done = muted fill,
            // todo = hollow ring) with the step number, the label, and an
            // optional meta on the right.
            steps.forEachIndexed { si, st ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Clip comes first so the fill is round. Any state other than "current" or
                    // "done" gets the hollow ring.
                    Box(Modifier.size(16.dp).clip(CircleShape).then(when (st.state) {
                        "current" -> Modifier.background(V.Voice)
                        "done" -> Modifier.background(V.T2)
                        else -> Modifier.border(1.dp, V.T3, CircleShape)
                    }), contentAlignment = Alignment.Center) {
                        // A done marker shows no number, but numbering still counts it: the third
                        // step shows "3" even when the first two are done.
                        if (st.state == "done") Unit
                        else BasicText(
                            "${si + 1}",
                            style = t.sans(9.5.sp, if (st.state == "current") V.OnVoice else V.T3, FontWeight.SemiBold, 1f),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    BasicText(
                        st.label,
                        modifier = Modifier.weight(1f),
                        style = t.sans(13.sp, if (st.state == "todo") V.T2 else V.T1, if (st.state == "current") FontWeight.Medium else FontWeight.Normal, 1.2f),
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    // The current step's meta is accented.
                    if (st.meta.isNotEmpty()) {
                        // softWrap = false keeps the meta at full width, so the weighted label is
                        // the one that ellipsizes.
                        BasicText(st.meta, style = t.sans(12.sp, if (st.state == "current") V.Voice else V.T3, FontWeight.Medium, 1.2f), softWrap = false, maxLines = 1)
                    }
                }
            }
            // Pushes the action to the bottom; this works only because the card has a fixed
            // height.
            Spacer(Modifier.weight(1f))

            // The one forward action, labelled by the current step (or the first).
            val current = sec.current ?: steps.first()
            // When sec.current is null, steps must not be empty, or steps.first() throws.
            val acts = listOf(CardAction("open_secure", current.label))
            // Both callback arguments are ignored: the only action, like the title, opens the fee
            // terms.
            CardActions(acts, top = 0.dp) { _, _ ->
                open()
            }
        }
    }
}
