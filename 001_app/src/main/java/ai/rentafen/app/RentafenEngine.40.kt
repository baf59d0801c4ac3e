package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(
    private val api: RentafenApi
) {

    private val _state = MutableStateFlow(AppState())

    private var session: Session? = null
    private var pendingEmailChange: String? = null

    /**
     * Confirm a step-up challenge with `app_step_up_verify`. On success the
     * step-up state is cleared and the action that was waiting on it is run.
     * Errors are published to the state; the return value is always null.
     */
    suspend fun verifyStepUp(code: String): String? {
        val s = session ?: return null
        val trimmed = cleanCode(code)
        if (trimmed.length != 6) {
            _state.update { it.copy(stepUpError = "Enter the six digits from the email.", stepUpShowError = true) }
            return null
        }
        // Mark loading and clear any earlier error.
        _state.update { it.copy(busy = true, stepUpError = null, stepUpShowError = false) }

        val r = api.tool(
            "app_step_up_verify",
            buildJsonObject { put("code", trimmed) },
            s
        )

        // This is checked before ok, so an ended session signs the user out instead of showing a
        // code error.
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return null
        }

        if (!r.ok) {
            // Keep the sheet open and show the error.
            _state.update {
                it.copy(
                    busy = false,
                    stepUpError = codeErrorMessage(r),
                    stepUpShowError = true
                )
            }
            return null
        }

        // Success — close the sheet, clear the step-up state and run the
        // action that was waiting on it.
        val pending = _state.value.stepUpPending

        // The pending action is read just above because this update sets stepUpPending to null,
        // and reading it afterwards would always give null.
        _state.update {
            it.copy(
                stepUpCodeSent = false,
                stepUpOpen = false,
                stepUpPending = null,
                busy = false,
                stepUpError = null,
                stepUpShowError = false
            )
        }

        when {
            pending == "email_change" -> {
                // If no address was kept for the change, nothing is retried.
                val email = pendingEmailChange
                if (email != null) requestEmailChange(email)
            }
            pending == "delete_account" -> {
                deleteAccount()
            }
            // The slug follows the prefix, so "document:terms" opens "terms". A pending value
            // matching no branch runs nothing.
            pending?.startsWith("document:") == true -> {
                val slug = pending.removePrefix("document:")
                openDocument(slug)
            }
            pending == "esign" -> {
                openEsign()
            }
        }
        return null
    }

    fun closeStepUp() {
        // Closing drops the pending action, so it never runs.
        _state.update { it.copy(stepUpOpen = false, stepUpPending = null, busy = false) }
    }

}
