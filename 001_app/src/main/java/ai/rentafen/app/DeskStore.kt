package ai.rentafen.app

/** Persistence for the desk's session and device id. */
interface DeskStore {
    /** The saved session, or null if there is none. */
    fun load(): Session?
    fun save(session: Session?)

    /** The id of this desk instance. */
    fun deviceId(): String
}
