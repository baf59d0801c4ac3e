package ai.rentafen.app

import androidx.compose.runtime.MutableState

private suspend fun savePartyPreference(
    engine: RentafenEngine,
    before: Map<String, String>,
    passengersState: MutableState<Int>,
) {
    // Only the party count is passed; contact and pets go in as null.
    engine.savePreferences(
        preferenceChanges(
            before = before,
            afterContact = null,
            afterParty = passengersState.value,
            afterPets = null,
        ),
    )
}
