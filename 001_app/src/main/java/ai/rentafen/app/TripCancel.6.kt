/*
 * Renders the body of the trip-cancellation terms screen inside a parent Column, taking its text
 * from a nullable CancelTerms and its busy, sheet and notice flags from AppState. Taps go to
 * RentafenEngine: the filled pill opens the cancel sheet, the outline pill closes the cancel flow,
 * and the agreement link runs openCancelAgreement in a coroutine on the given scope. Most rows
 * have fixed heights, so changes in text length do not move what sits below them. When cancel is
 * null, every label falls back to an empty string, and both the fee row and the request pill are
 * disabled.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the cancel-terms screen: heading, intro, the terms box with its fee row, the source line,
 * the request / keep pills and the notice row.
 */
@Composable
private fun ColumnScope.CancelTermsScreenBody(
    cancel: CancelTerms?,
    state: AppState,
    engine: RentafenEngine,
    type: VType,
    platform: RentafenPlatform,
    scope: CoroutineScope,
) {
    Spacer(Modifier.height(8.dp))

    // Fixed-height heading row, one line.
    Box(Modifier.fillMaxWidth().height(40.dp).probe("cancel-heading"), contentAlignment = Alignment.CenterStart) {
        BasicText(cancel?.heading.orEmpty(), style = type.serif(26.sp), modifier = Modifier.a11yHeading(), maxLines = 1)
    }
    // Fixed-height intro, at most three lines.
    Box(Modifier.fillMaxWidth().height(60.dp).probe("cancel-intro"), contentAlignment = Alignment.TopStart) {
        BasicText(
            cancel?.intro.orEmpty(),
            style = type.sans(13.5.sp, V.t2, lineHeightMultiplier = 1.45f),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
    Spacer(Modifier.height(6.dp))

    // The terms box, fixed height.
    Column(
        Modifier
            .fillMaxWidth()
            .height(TERMS_BOX_HEIGHT)
            .probe("cancel-terms")
            .clip(RoundedCornerShape(V.rCard))
            .background(V.s2),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // weight(1f) gives the summary whatever height TERMS_BOX_HEIGHT has left after the 1dp
        // divider and the 52dp fee row. A longer summary is cut off at six lines with an ellipsis,
        // and the box does not grow.
        Box(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp, vertical = 12.dp)
                .testTag("rentafen-cancel-terms"),
            contentAlignment = Alignment.TopStart,
        ) {
            // When summary is null the missingLine text is shown instead. The colour uses the same
            // null test: a real summary is drawn in V.t1, and the fallback line in V.t2.
            BasicText(
                cancel?.summary ?: cancel?.missingLine.orEmpty(),
                style = type.sans(
                    14.sp,
                    if (cancel?.summary != null) V.t1 else V.t2,
                    lineHeightMultiplier = 1.45f,
                ),
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(V.line))
        // Fee row; opens the fee link in an in-app tab when there is one.
        Row(
            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 14.dp).testTag("rentafen-cancel-fee-row")
                .clickable(enabled = cancel?.feeUrl != null) {
                    // The clickable is already disabled when feeUrl is null. The let is still
                    // needed because the lambda reads cancel again and the value may be null. The
                    // completion callback passed to InAppTab.open does nothing.
                    cancel?.feeUrl?.let { InAppTab.open(platform, it) {} }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the label take up the free width, which pushes the fee value to the
            // end of the row.
            BasicText(cancel?.feeLabel.orEmpty(), style = type.sans(13.sp, V.t2, lineHeightMultiplier = 1.3f), modifier = Modifier.weight(1f), maxLines = 1)
            BasicText(cancel?.feeValue.orEmpty(), style = type.sans(14.sp, V.t1, FontWeight.Medium, lineHeightMultiplier = 1.2f), maxLines = 1)
        }
    }
    Spacer(Modifier.height(10.dp))
    // Fixed-height source row with the optional agreement link.
    Row(Modifier.fillMaxWidth().height(32.dp).probe("cancel-source"), verticalAlignment = Alignment.CenterVertically) {
        // The trailing space keeps the source text apart from the agreement label that follows it
        // in the same row. When sourceLine is null, only the link is shown.
        cancel?.sourceLine?.let { BasicText(it + " ", style = type.sans(12.5.sp, V.t3, lineHeightMultiplier = 1.3f), maxLines = 1) }
        cancel?.openAgreementLabel?.let { label ->
            Box(
                Modifier.hitTarget(null, 32.dp).testTag("rentafen-cancel-open-agreement")
                    .clickable(onClickLabel = label) { scope.launch { openCancelAgreement(engine) } },
                contentAlignment = Alignment.CenterStart,
            ) { BasicText(label, style = type.sans(12.5.sp, V.link, lineHeightMultiplier = 1.3f), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
    }
    Spacer(Modifier.height(16.dp))
    val request = cancel?.requestLabel.orEmpty()
    // Both conditions must hold. For example, canRequest = true with cancelBusy = true gives
    // false, so the pill cannot send a second request while one is in progress.
    val canRequest = cancel?.canRequest == true && !state.cancelBusy
    WidePill(
        label = request,
        filled = true,
        enabled = canRequest,
        onClick = { engine.openCancelSheet("cancel") },
    )
    Spacer(Modifier.height(10.dp))
    // No enabled argument is passed, so this pill uses WidePill's default and, unlike the request
    // pill, does not depend on cancelBusy.
    WidePill(
        label = cancel?.keepLabel.orEmpty(),
        filled = false,
        onClick = { engine.closeCancel() },
    )

    // Fixed-height notice row, shown only while no cancel sheet is open.
    Box(Modifier.fillMaxWidth().height(40.dp).probe("cancel-notice"), contentAlignment = Alignment.CenterStart) {
        // While a cancel sheet is open the notice text is left out, but the 40dp box is still
        // drawn. This keeps the bottom spacer in the same place.
        if (state.cancelSheet == null) state.cancelNotice?.let {
            BasicText(
                it,
                style = type.sans(12.5.sp, V.t2, lineHeightMultiplier = 1.35f),
                modifier = Modifier.a11yLive(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    Spacer(Modifier.height(24.dp))
}
