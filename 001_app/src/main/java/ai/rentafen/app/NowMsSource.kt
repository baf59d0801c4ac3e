package ai.rentafen.app

/** Supplies the engine's current time in milliseconds. */
internal class NowMsSource(
    private val e: RentafenEngine
) : () -> Long {
    /**
     * Reads the engine clock on every call; nothing is cached.
     */
    override fun invoke(): Long = e.nowMs()
}
