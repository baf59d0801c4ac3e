// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.ui

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.seq1.kit.core.ClientReport

/**
 * Hands problem reports to the installed sink, in order, off the caller's thread. A sink that
 * throws [IOException] (offline) keeps the report for the next try; any other throw drops it.
 */
object ClientReporter {
    @Volatile private var sink: (suspend (ClientReport) -> Unit)? = null
    private val pending = ArrayDeque<ClientReport>()
    private val lock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun install(sink: suspend (ClientReport) -> Unit) {
        this.sink = sink
        scope.launch { flush() }
    }

    /** True when [e] (or a cause) is a network failure rather than a fault. */
    fun isConnectivity(e: Throwable): Boolean =
        generateSequence(e) { it.cause }.take(8).any { it is IOException }

    fun platform(kind: String, message: String, stack: String, where: String) = send(ClientReport(kind, message, stack, where))

    fun error(where: String, e: Throwable) =
        send(ClientReport("error", "$where: ${e.message ?: e::class.simpleName}".take(500), e.stackTraceToString(), where))

    private fun send(r: ClientReport) {
        val host = if (Kit.installed) Kit.host else null
        val full = if (host == null) r else r.copy(client = host.clientName, version = host.appVersion, device = host.deviceDescription)
        synchronized(pending) { pending.addLast(full); while (pending.size > 50) pending.removeFirst() }
        scope.launch { flush() }
    }

    private suspend fun flush() = lock.withLock {
        val s = sink ?: return@withLock
        while (true) {
            val next = synchronized(pending) { pending.firstOrNull() } ?: break
            try {
                s(next)
            } catch (e: IOException) {
                break // offline: kept for the next report or install
            } catch (e: Throwable) {
                // refused: dropped below
            }
            synchronized(pending) { pending.remove(next) }
        }
    }
}
