package ai.rentafen.app.desktop

import ai.rentafen.app.ClientCallState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * The suspend closure that waits for the first settled client-call state.
 */
internal class RentafenMcpFirstState(private val mcp: RentafenMcp) : suspend (CoroutineScope) -> ClientCallState {
    /**
     * Suspends until the flow emits a state with onStrip false and returns that state; it has no
     * timeout.
     */
    override suspend operator fun invoke(scope: CoroutineScope): ClientCallState =
        mcp.engine.clientCall.state.first(RentafenMcpStateFilter())
}
