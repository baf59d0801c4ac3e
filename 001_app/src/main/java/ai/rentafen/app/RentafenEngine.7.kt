package ai.rentafen.app

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@StabilityInferred(parameters = 0)
class RentafenEngine {

    private val _state: MutableStateFlow<AppState> = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()


    /**
     * Sets the paid-when choice on the open paid sheet. Nothing changes
     * while there is no sheet or the sheet is sending.
     */
    fun pickPaidWhen(key: String) {
        // update may rerun this lambda when another write lands first, so it must stay free of
        // side effects.
        _state.update { st ->
            val cur = st.paidSheet
            // Returning st itself leaves the value equal, so collectors get no new emission.
            if (cur == null || cur.sending) st
            else st.copy(paidSheet = cur.copy(paidWhen = key))
        }
    }

}
