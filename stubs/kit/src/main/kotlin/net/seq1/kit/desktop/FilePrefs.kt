// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.desktop

import java.io.File
import java.util.Properties
import net.seq1.kit.ui.KeyValueStore

/** A [KeyValueStore] kept in `dir/<name>.properties`, written through on every put. */
class FilePrefs(name: String, dir: File) : KeyValueStore {
    private val file = File(dir, "$name.properties")
    private val props = Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }

    override fun getBoolean(key: String, default: Boolean): Boolean =
        synchronized(props) { props.getProperty(key)?.toBooleanStrictOrNull() } ?: default

    override fun putBoolean(key: String, value: Boolean) = put(key, value.toString())

    override fun getString(key: String): String? = synchronized(props) { props.getProperty(key) }

    override fun putString(key: String, value: String) = put(key, value)

    private fun put(key: String, value: String) = synchronized(props) {
        props.setProperty(key, value)
        file.parentFile?.mkdirs()
        // Written beside the file and moved over it, so a crash never leaves half a file.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.outputStream().use { props.store(it, null) }
        if (!tmp.renameTo(file)) { tmp.copyTo(file, overwrite = true); tmp.delete() }
    }
}
