package ai.rentafen.app

import java.time.LocalDate

/** A calendar day (UTC), e.g. a trip's departure date. [weekday] is 0 for Monday. */
data class Day(val y: Int, val m: Int, val d: Int) {
    private val date: LocalDate get() = LocalDate.of(y, m, d)
    val epochDay: Long get() = date.toEpochDay()
    val weekday: Int get() = date.dayOfWeek.value - 1

    /** "Fri 12 Jun". */
    val short: String get() = "${WD_SHORT[weekday]} $d ${MONTHS[m - 1]}"

    companion object {
        val WD_LONG = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
        private val WD_SHORT = WD_LONG.map { it.take(3) }
        private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

        fun fromEpochDay(n: Long): Day = LocalDate.ofEpochDay(n).let { Day(it.year, it.monthValue, it.dayOfMonth) }

        fun today(ms: Long): Day = fromEpochDay(java.lang.Math.floorDiv(ms, 86_400_000L))

        /** Reads the date at the start of "2026-06-12" or "2026-06-12T10:00:00Z"; null otherwise. */
        fun parse(s: String?): Day? {
            val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(s ?: return null) ?: return null
            return runCatching {
                val (y, mo, d) = m.destructured
                LocalDate.of(y.toInt(), mo.toInt(), d.toInt()).let { Day(it.year, it.monthValue, it.dayOfMonth) }
            }.getOrNull()
        }
    }
}
