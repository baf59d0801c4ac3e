package ai.rentafen.app

import kotlin.random.Random

/** In-memory session store for the device harness; one device id per instance. */
class MemorySessionStore(
    private val device: String = "harness-device-${Random.nextLong(1_000_000_000, 9_999_999_999)}",
) : SessionStore {
    /**
     * Kept only in memory, so each new instance starts with no session and its own random device
     * id.
     */
    private var session: Session? = null
    override fun load(): Session? = session
    override fun save(session: Session?) { this.session = session }
    override fun deviceId(): String = device
}
