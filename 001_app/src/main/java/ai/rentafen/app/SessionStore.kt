/*
 * Contract for persisting a session and supplying a device identifier.
 */
package ai.rentafen.app

interface SessionStore {
    fun load(): Session?
    fun save(session: Session?)
    fun deviceId(): String
}
