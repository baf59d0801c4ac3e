package ai.rentafen.app.desktop

/**
 * The wall clock, a named object, not a lambda.
 */
internal object RentafenMcpClock : () -> Long {
    /**
     * Milliseconds since the Unix epoch; it can jump if the system clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
