package ai.rentafen.app

/**
 * Which dismissable layer sits on top of this state, or null when none is
 * open. Layers are checked in order; the first open one wins.
 */
fun AppState.topLayer(): BackLayer? = when {
    // The check order is the stacking order, so an earlier open layer always hides later ones.
    scan != null -> BackLayer.SCAN
    travellerForm != null -> BackLayer.TRAVELLER_FORM
    document != null -> BackLayer.DOCUMENT
    esign != null -> BackLayer.ESIGN
    stepUpOpen -> BackLayer.STEP_UP
    signedCopy != null -> BackLayer.SIGNED_COPY
    accountSheet != null -> BackLayer.ACCOUNT_SHEET
    paidSheet != null -> BackLayer.PAID_SHEET
    // While busy, the change sheet is not a layer, and a lower open layer is reported instead.
    changeSheetOpen && !changeBusy -> BackLayer.CHANGE_SHEET
    editSheetOpen -> BackLayer.EDIT_TRIP
    choose != null -> BackLayer.CHOOSE
    share != null -> BackLayer.SHARE
    cancelSheet != null && !cancelBusy -> BackLayer.CANCEL_SHEET
    // In the THREE layout the agent sheet never counts as a dismissable layer.
    sheetOpen && layout != WideLayout.THREE -> BackLayer.AGENT_SHEET
    optionDetail != null -> BackLayer.OPTION_DETAIL
    compareOpen -> BackLayer.COMPARE
    cancelOpen -> BackLayer.CANCEL
    feeOpen -> BackLayer.FEE
    statusOpen -> BackLayer.FLIGHT_STATUS
    else -> null
}

/** Layer pairs: the opened layer to the layer it opens over. */
val LAYER_OPENS: List<Pair<BackLayer, BackLayer>> = listOf(
    BackLayer.TRAVELLER_FORM to BackLayer.SCAN,
    BackLayer.SIGNED_COPY to BackLayer.SCAN,
    BackLayer.FEE to BackLayer.DOCUMENT,
    BackLayer.CANCEL to BackLayer.DOCUMENT,
    BackLayer.FEE to BackLayer.ESIGN,
)

/**
 * Closes the top layer through its own closer, returning false when
 * nothing is dismissable. A busy e-sign is left open but the event still
 * counts as handled (true).
 */
fun RentafenEngine.closeTopLayer(): Boolean {
    val top = (state.value as AppState).topLayer() ?: return false
    when (top) {
        BackLayer.SCAN -> closeScan()
        BackLayer.TRAVELLER_FORM -> closeTravellerForm()
        BackLayer.DOCUMENT -> closeDocument()
        // A busy e-sign stays open, yet the event is still reported as handled below.
        BackLayer.ESIGN -> if (state.value.esign?.busy != true) closeEsign()
        BackLayer.STEP_UP -> closeStepUp()
        BackLayer.SIGNED_COPY -> closeSignedCopy()
        BackLayer.ACCOUNT_SHEET -> closeAccountSheet()
        BackLayer.PAID_SHEET -> closePaidSheet()
        BackLayer.CHANGE_SHEET -> closeChangeSheet()
        BackLayer.EDIT_TRIP -> closeEditTrip()
        BackLayer.CHOOSE -> closeChoose()
        BackLayer.SHARE -> closeShare()
        BackLayer.CANCEL_SHEET -> closeCancelSheet()
        BackLayer.AGENT_SHEET -> closeAgent()
        BackLayer.OPTION_DETAIL -> closeOptionDetail()
        BackLayer.COMPARE -> closeCompare()
        BackLayer.CANCEL -> closeCancel()
        BackLayer.FEE -> closeFee()
        BackLayer.FLIGHT_STATUS -> closeFlightStatus()
    }
    // True for every open top layer, including a busy e-sign that was left open.
    return true
}

/** [topLayer] in the plain form the shell and the proofs call it by. */
@JvmName("topLayerOf")
fun topLayer(st: AppState): BackLayer? = st.topLayer()

/** [closeTopLayer] in the plain form the shell and the proofs call it by. */
@JvmName("closeTopLayerOf")
fun closeTopLayer(engine: RentafenEngine): Boolean = engine.closeTopLayer()
