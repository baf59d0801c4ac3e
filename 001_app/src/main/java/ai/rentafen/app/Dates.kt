/*
 * Builds display text for dates: a caption from the day gap to today, and the hour and minute
 * taken from an ISO timestamp.
 */
package ai.rentafen.app

/** Today / tomorrow / weekday / short date — the day-card caption. */
fun relativeDay(day: Day, today: Day): String {
        val diff = day.epochDay - today.epochDay
        return when {
          diff == 0L -> "today"
          diff == 1L -> "tomorrow"
          // A gap of 2 to 6 days (e.g. 3) names the long weekday; past days and those 7 or more
          // days ahead fall through to the short date.
          diff in 2..6 -> "this ${Day.WD_LONG[day.weekday]}"
          else -> day.short
        }
      }

/** "T15:00:00…" → "15:00"; null-safe. */
fun clockOf(iso: String?): String? = iso?.let { Regex("T(\\d{2}):(\\d{2})").find(it)?.let { m -> "${m.groupValues[1]}:${m.groupValues[2]}" } }
