/*
 * Keeps a sign-in token and a device id in one properties file, read once when the store is built
 * and rewritten whole after each change. load pairs the token with deviceId, so the first load
 * that finds a token may also draw and save a desktop- id. save touches only the token, never the
 * device id.
 */
package ai.rentafen.app

import java.io.File
import java.util.Properties
import java.util.UUID

/**
 * Session store kept on disk in [dir]/session.properties: the device id (made once) and the
 * signed-in session, so both survive a restart.
 */
class FileSessionStore(dir: File) : SessionStore {
    private val file = File(dir, "session.properties")
    private val props = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    @Synchronized
    override fun load(): Session? = props.getProperty("token")?.let { Session(it, deviceId()) }

    @Synchronized
    override fun save(session: Session?) {
        if (session == null) props.remove("token") else props.setProperty("token", session.token)
        write()
    }

    @Synchronized
    override fun deviceId(): String =
        props.getProperty("device") ?: "desktop-${UUID.randomUUID()}".also { props.setProperty("device", it); write() }

    private fun write() {
        file.parentFile?.mkdirs()
        file.outputStream().use { props.store(it, null) }
    }
}
