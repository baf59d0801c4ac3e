package ai.rentafen.app

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName

/**
 * The app's failure surface: boundary catches and error reports are
 * forwarded to an optional [sink]; a failing sink is swallowed so it never
 * takes the caller down.
 */
object AppProblems {
    /** How many failures [boundary] has caught. */
    var caught: Int = 0
        /**
         * Only boundary increments this, and it cannot be set from outside.
         */
        private set

    /**
     * Receives every reported failure as `(kind, where, cause)`, where kind
     * is "boundary" or "error".
     */
    var sink: ((String, String, Throwable) -> Unit)? = null

    // CancellationException is control flow, not a failure: it is ignored.
    /** Reports a failure caught at an error boundary. */
    fun boundary(where: String, e: Throwable) {
        // The kotlinx coroutine CancellationException is this same type, so coroutine cancellation
        // is neither counted nor sent.
        if (e is CancellationException) return
        // Counted before the sink runs, so it rises even with no sink installed or when the sink
        // throws.
        caught++
        // A throwing sink must never break the caller.
        runCatching {
            // runCatching catches every Throwable, so an Error thrown by the sink is swallowed
            // too.
            sink?.invoke("boundary", where, e)
        }
    }

    /** Reports a failure that did not come from a boundary; not counted in [caught]. */
    fun error(where: String, e: Throwable) {
        if (e is CancellationException) return
        // A throwing sink must never break the caller.
        runCatching { sink?.invoke("error", where, e) }
    }

    /**
     * The context for the engine's scope: with a sink installed, uncaught
     * child failures go to [boundary] under the coroutine's name.
     */
    fun engineContext(): CoroutineContext =
        if (sink == null) EmptyCoroutineContext
        else CoroutineExceptionHandler { ctx, e ->
            boundary(ctx[CoroutineName]?.name ?: "engine", e)
        }

    /** Prefixes [what] with [PROOF_MARKER]. */
    fun proofMessage(what: String) = "$PROOF_MARKER: $what"

    const val PROOF_MARKER = "RENTAFEN-CRASH-PROOF"
}
