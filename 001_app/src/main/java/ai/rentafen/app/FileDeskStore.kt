/*
 * Keeps a desk session and a device id in one properties file, loaded once when the store is built
 * and rewritten whole after every change. All three methods share the in-memory Properties under
 * the instance lock, so a save never interleaves with a fresh device id being written.
 */
package ai.rentafen.app

import java.io.File
import java.util.Properties
import java.util.UUID

/**
 * A [DeskStore] kept on disk under [dir]: the desk session survives a restart, and the device id
 * is drawn once (`vd_…`) and kept for good.
 */
class FileDeskStore(dir: File) : DeskStore {
    private val file = File(dir, "desk-session.properties")
    private val props = Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }

    @Synchronized
    override fun load(): Session? {
        val token = props.getProperty("token") ?: return null
        // A saved token without a device key is paired with this store's own device id, which may
        // be drawn and written here.
        return Session(token, props.getProperty("device") ?: deviceId())
    }

    @Synchronized
    override fun save(session: Session?) {
        if (session == null) { props.remove("token"); props.remove("device") }
        else { props.setProperty("token", session.token); props.setProperty("device", session.device) }
        write()
    }

    @Synchronized
    override fun deviceId(): String = props.getProperty("device_id") ?: ("vd_" + UUID.randomUUID().toString().replace("-", ""))
        .also { props.setProperty("device_id", it); write() }

    private fun write() {
        file.parentFile?.mkdirs()
        file.outputStream().use { props.store(it, "Rentafen desk") }
    }
}
