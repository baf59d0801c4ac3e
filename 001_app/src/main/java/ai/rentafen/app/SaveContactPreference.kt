package ai.rentafen.app

import androidx.compose.runtime.MutableState

private suspend fun saveContactPreference(
    engine: RentafenEngine,
    before: Map<String, String>,
    contactState: MutableState<String>,
) {
    // Only the contact value is passed; party and pets go as null, read once here.
    engine.savePreferences(
        preferenceChanges(
            before = before,
            afterContact = contactState.value,
            afterParty = null,
            afterPets = null,
        ),
    )
}
