package ai.rentafen.app

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun routeBandMeta(trip: TripView, st: AppState): String {
    val d = Day.parse(trip.departureDate)
    val dep = d?.let { day ->
        val tm = st.timeline?.takeIf { it.tripId == trip.id && it.departureTimeKnown }
        // The clock is added only when the timeline belongs to this trip and its departure time is
        // known.
        listOfNotNull(day.short, tm?.let { clockOf(it.departure) })
            .joinToString(" · ")
    }
    // One-way trips ignore any stored return date.
    val ret = if (trip.tripType != "one_way" && trip.returnDate != null)
        Day.parse(trip.returnDate)?.short else null
    val dates = when {
        dep == null -> "Date to be set"
        ret != null -> "$dep → $ret"
        trip.tripType == "one_way" -> "$dep · One way"
        else -> dep
    }
    val pax = trip.passengers?.let { "$it " + if (it == 1) "passenger" else "passengers" }
    return listOfNotNull(dates, pax).joinToString(" · ")
}

// A short alphanumeric code (3–4 chars) is shown uppercased; anything else falls back to the place name.
@Composable
private fun BandCode(code: String?, name: String?) {
    val t = LocalVType.current
    val raw = code?.trim().orEmpty()
    val shown =
        if (raw.length in 3..4 && raw.all { it.isLetterOrDigit() }) raw.uppercase()
        else placeName(raw.ifEmpty { name ?: "—" })
    BasicText(
        shown,
        style = t.serif(if (shown.length <= 4) 28.sp else 18.sp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier.widthIn(max = 120.dp),
    )
}
