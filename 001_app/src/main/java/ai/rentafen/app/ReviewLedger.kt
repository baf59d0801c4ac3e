package ai.rentafen.app

/** Local, per-device ledger for the in-app review prompt.
 *
 *  Keeps the install time, the moments seen so far, and the bookkeeping of
 *  the last ask (when, how many, and for which moment). */
data class ReviewLedger(
    val installedAt: Long,
    val moments: Set<String> = emptySet(),
    val lastAskAt: Long? = null,
    val asks: Int = 0,
    val lastAskMoment: String? = null,
) {
    /**
     * Sorting makes equal sets encode identically, and null fields stay as empty slots so the
     * count stays at five, e.g. installedAt 100 with trip_rated and option_chosen gives
     * "100|option_chosen,trip_rated||0|".
     */
    fun encode(): String = listOf(
        installedAt.toString(),
        moments.sorted().joinToString(","),
        lastAskAt?.toString() ?: "",
        asks.toString(),
        lastAskMoment ?: "",
    ).joinToString("|")

    companion object {
        fun decode(raw: String?): ReviewLedger? {
            if (raw == null) return null
            // Only a wrong field count or a bad installedAt rejects the string; an empty moments
            // field splits to one blank entry, which the filter drops.
            val p = raw.split("|")
            // 4 fields, or 5 with lastAskMoment.
            if (p.size != 4 && p.size != 5) return null
            return ReviewLedger(
                installedAt = p[0].toLongOrNull() ?: return null,
                moments =
                    p[1]
                        .split(",")
                        .filter { it in ReviewMoment.ALL }
                        .toSet(),
                lastAskAt = p[2].toLongOrNull(),
                asks = p[3].toIntOrNull() ?: 0,
                lastAskMoment = p.getOrNull(4)?.takeIf { it in ReviewMoment.ALL },
            )
        }
    }
}
