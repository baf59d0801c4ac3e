package ai.rentafen.app

import kotlin.random.Random

/**
 * An in-memory [DeskStore]: the session lives only as long as this object. The device id
 * defaults to a random `vd_desk_proof_` number.
 */
class MemoryDeskStore(
    private val device: String = "vd_desk_proof_${Random.nextLong(1_000_000_000L, 9_999_999_999L)}",
) : DeskStore {
    /**
     * Null until the first save; saving null clears the session.
     */
    private var stored: Session? = null
    override fun load(): Session? = stored
    override fun save(session: Session?) { stored = session }
    /**
     * The id is drawn once per instance and always has ten digits, since nextLong excludes its
     * upper bound.
     */
    override fun deviceId(): String = device
}
