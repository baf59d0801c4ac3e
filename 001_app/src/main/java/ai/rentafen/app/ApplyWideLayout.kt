package ai.rentafen.app

/**
 * A null layout is passed to the engine as it is.
 */
internal fun applyWideLayout(engine: RentafenEngine, layout: WideLayout?) {
    engine.setLayout(layout)
}
