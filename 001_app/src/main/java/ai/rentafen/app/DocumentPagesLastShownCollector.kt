package ai.rentafen.app

import kotlinx.coroutines.flow.FlowCollector

// Calls onLastShown each time the flow reports that the final page is fully shown.
internal class DocumentPagesLastShownCollector(
    private val onLastShown: () -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values do nothing; every true value calls onLastShown again.
        if (value) onLastShown()
    }
}
