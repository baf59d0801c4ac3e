package ai.rentafen.app

import androidx.compose.runtime.MutableState

private suspend fun saveNameChange(
    engine: RentafenEngine,
    firstState: MutableState<String>,
    lastState: MutableState<String>,
) {
    // Both names are read at call time and sent together, unchecked here.
    engine.saveName(
        firstName = firstState.value,
        lastName = lastState.value,
    )
}
