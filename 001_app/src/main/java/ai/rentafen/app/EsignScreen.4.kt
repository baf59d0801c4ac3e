package ai.rentafen.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Prefixes the device's default time zone ID, then formats in that same zone. Locale.US keeps
 * month abbreviations in English whatever the device language, and HH gives a 24-hour clock.
 */
internal fun formatEsignTimestamp(millis: Long): String =
    java.util.TimeZone.getDefault().id + " " + SimpleDateFormat("MMM d, yyyy HH:mm", Locale.US)
        .apply { timeZone = TimeZone.getDefault() }
        .format(Date(millis))

/** Centered explanation block: an optional heading above a body line. */
@Composable
private fun EsignExplain(title: String?, body: String) {
    val t = LocalVType.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With a null title, both the heading and its 10dp gap are dropped, so the body sits at
        // the top of the block.
        if (title != null) {
            BasicText(
                title,
                Modifier.a11yHeading().testTag("rentafen-esign-state-title"),
                style = t.serif(22.sp, V.t1).copy(textAlign = TextAlign.Center),
            )
            Spacer(Modifier.height(10.dp))
        }
        BasicText(
            body,
            Modifier.testTag("rentafen-esign-state-line"),
            style = t.sans(14.sp, V.t2, lineHeight = 1.45f).copy(textAlign = TextAlign.Center),
        )
    }
}
