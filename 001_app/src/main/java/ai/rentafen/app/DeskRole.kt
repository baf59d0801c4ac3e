package ai.rentafen.app

/**
 * Names of the app's two roles.
 */
object DeskRole {
    /**
     * Roles are plain strings. Compare against these constants rather than literals.
     */
    const val DESK = "desk"
    const val HANDSET = "handset"
}
