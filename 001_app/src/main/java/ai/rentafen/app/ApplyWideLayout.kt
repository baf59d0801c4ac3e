package ai.rentafen.app

/**
 * Tells the engine which layout the window width gives.
 */
internal fun applyWideLayout(engine: RentafenEngine, layout: WideLayout) {
    engine.setLayout(layout)
}
