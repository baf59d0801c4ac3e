package ai.rentafen.app

import androidx.compose.runtime.MutableState

private suspend fun savePetsPreference(
    engine: RentafenEngine,
    before: Map<String, String>,
    petsState: MutableState<String>,
) {
    // Only the pets value is passed; contact and party go in as null.
    engine.savePreferences(
        preferenceChanges(
            before = before,
            afterContact = null,
            afterParty = null,
            afterPets = petsState.value,
        ),
    )
}
