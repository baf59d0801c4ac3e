package ai.rentafen.app

/** A full-screen layer shown above the others, tied to the [BackLayer] it occupies. */
enum class TopOverlay(val layer: BackLayer) {
    /**
     * Every entry names its own BackLayer, so no two overlays share a layer.
     */
    ESIGN(BackLayer.ESIGN),
    DOCUMENT(BackLayer.DOCUMENT),
    TRAVELLER_FORM(BackLayer.TRAVELLER_FORM),
    SCAN(BackLayer.SCAN),
}
