package ai.rentafen.app

import androidx.compose.runtime.MutableState

// Saves the phone number currently entered in the phone sheet.
suspend fun savePhoneFromSheet(engine: RentafenEngine, phone: MutableState<String>) {
    // Reads the state once at call time, so later edits are not saved.
    engine.savePhone(phone.value)
}
