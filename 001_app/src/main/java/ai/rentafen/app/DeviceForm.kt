package ai.rentafen.app

/**
 * Whether the device is a tablet (`true`) rather than a phone (`false`).
 */
object DeviceForm {
    /**
     * Defaults to the phone layout until something sets it.
     */
    var tablet: Boolean = false
}
