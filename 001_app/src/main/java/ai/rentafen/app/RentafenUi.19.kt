package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private const val WHERE_TO_QUOTE_PROMPT = "Have a route in mind?"

/**
 * Home screen shown while no trip has been started.
 */
@Composable
private fun NoTripHome(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    // Coroutines launched from the content through this scope are cancelled when this screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    ScrollingScreen("no-trip", { noTripHomeHeader(st, t) }) {
        noTripHomeContent(st, engine, scope, t, this)
    }
}

/**
 * Quiet quote prompt row for the trip-less landing: a single-line, ellipsized prompt
 * followed by a "Request a quote" pill.
 *
 * The prompt uses 13 sp with a 1.35 line height; its text layout is reported through
 * [onLayout].
 */
@Composable
fun WhereToQuoteRow(
    onLayout: ((TextLayoutResult) -> Unit)? = {},
    onClick: () -> Unit,
) {
    val t = LocalVType.current
    Row(
        probe(Modifier.fillMaxWidth().height(52.dp), "where-to-quote").drawTopLine(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the prompt only the width left after the spacer and pill are measured,
        // so a long prompt ellipsizes on its single line instead of pushing the pill out of the
        // row.
        BasicText(
            WHERE_TO_QUOTE_PROMPT,
            Modifier.weight(1f).testTag("rentafen-where-to-quote-line"),
            style = t.sans(13.sp, V.T2, lineHeight = 1.35f),
            onTextLayout = onLayout,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Keeps the ellipsized prompt from running into the pill.
        Spacer(Modifier.width(10.dp))
        Pill("Request a quote", solid = false, onClick = onClick)
    }
}
