package ai.rentafen.app

/** The fixed set of review moments. */
object ReviewMoment {
    /**
     * These strings are stored in the ledger, so renaming one drops it from saved ledgers. None
     * may contain "|" or "," because encode uses them as separators.
     */
    const val OPTION_CHOSEN = "option_chosen"
    const val PASSPORT_ADDED = "passport_added"
    const val AGREEMENT_SIGNED = "agreement_signed"
    const val TRIP_RATED = "trip_rated"

    const val ESTIMATE_RECEIVED = "estimate_received"
    const val OPTIONS_VIEWED = "options_viewed"
    const val EMPTY_LEG_ALERT_SET = "empty_leg_alert_set"
    const val HELPFUL_ANSWER = "helpful_answer"

    /** Every known moment; anything else is dropped when a ledger is decoded. */
    val ALL =
        listOf(
            OPTION_CHOSEN,
            PASSPORT_ADDED,
            AGREEMENT_SIGNED,
            TRIP_RATED,
            ESTIMATE_RECEIVED,
            OPTIONS_VIEWED,
            EMPTY_LEG_ALERT_SET,
            HELPFUL_ANSWER,
        )
}
