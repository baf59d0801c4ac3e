/*
 * Turns day offsets into UTC dates and English-formatted strings; the stage picks the departure
 * offset, and the return and balance offsets are recomputed from it on every read.
 */
package ai.rentafen.app

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Date helpers counting days from today (UTC). The [stage] shifts the
 * departure offset and every date derived from it.
 */
object FakeDay {
    const val HOLD = 2
    const val PAID = 0

    /**
     * Volatile so a stage set on one thread is seen by readers on another.
     */
    @Volatile
    var stage: String? = null

    /**
     * Null or unknown stages fall to 14; e.g. "landed" gives DEP -1, RET 3, BALANCE -8.
     */
    val DEP: Int get() = when (stage) {
        "in_flight" -> 0
        "landed" -> -1
        "pre_flight" -> 1
        "closed" -> -5
        else -> 14
    }

    const val DEP_AHEAD = 14
    val RET get() = DEP + 4
    val BALANCE get() = DEP - 7

    private fun at(days: Int): LocalDate = LocalDate.now(ZoneOffset.UTC).plusDays(days.toLong())

    /**
     * Locale.ENGLISH keeps names such as "Mon" and "March" the same whatever the device locale.
     */
    private fun f(days: Int, pattern: String): String = at(days).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))

    fun iso(days: Int): String = at(days).toString()

    fun dm(days: Int): String = f(days, "d MMM")

    fun dowShort(days: Int): String = f(days, "EEE d MMM")

    fun dowLong(days: Int): String = f(days, "EEE d MMM yyyy")

    fun dowFull(days: Int): String = f(days, "EEEE d MMMM")

    fun longDate(days: Int): String = f(days, "d MMMM yyyy")
}
