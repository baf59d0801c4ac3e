package ai.rentafen.app

/**
 * One dismissable layer of the app state — the vocabulary [topLayer]
 * reads and [closeTopLayer] dismisses.
 */
enum class BackLayer {
    /**
     * Declaration order here does not set priority; [topLayer] decides which open layer is on top.
     */
    SCAN, TRAVELLER_FORM, DOCUMENT, ESIGN, STEP_UP, SIGNED_COPY,
    ACCOUNT_SHEET, PAID_SHEET, CHANGE_SHEET, EDIT_TRIP, CHOOSE,
    SHARE, CANCEL_SHEET,
    AGENT_SHEET, OPTION_DETAIL, COMPARE, CANCEL, FEE, FLIGHT_STATUS,
}
