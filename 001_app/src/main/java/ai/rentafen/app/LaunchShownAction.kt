package ai.rentafen.app

/** Reports to the engine that the launch screen was shown. */
internal class LaunchShownAction(
    private val e: RentafenEngine
) : () -> Unit {
    /**
     * Implementing () -> Unit lets this be passed wherever a plain callback is expected.
     */
    override fun invoke() {
        e.launchShown()
    }
}
