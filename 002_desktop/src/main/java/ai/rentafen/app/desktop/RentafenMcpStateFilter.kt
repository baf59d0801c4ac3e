package ai.rentafen.app.desktop

import ai.rentafen.app.ClientCallState

/**
 * The wait for a settled state is a predicate over the published [ClientCallState]:
 * settled means the strip is not on screen.
 */
internal class RentafenMcpStateFilter : suspend (ClientCallState) -> Boolean {
    /**
     * True once onStrip is false, which is what ends the wait.
     */
    override suspend fun invoke(state: ClientCallState): Boolean = !state.onStrip
}
