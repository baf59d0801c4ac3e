/*
 * Suspends until the phone's state flow first reports Ready or any Failed state, then returns that
 * state.
 */
package ai.rentafen.app

import kotlinx.coroutines.flow.first

suspend fun connectReady(p: DeskPhone): PhoneState =
    p.state.first { it == PhoneState.Ready || it is PhoneState.Failed }
