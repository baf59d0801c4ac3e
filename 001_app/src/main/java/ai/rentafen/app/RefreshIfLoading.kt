package ai.rentafen.app

import androidx.compose.runtime.State

/** Refreshes the engine only while the desk is still loading. */
suspend fun refreshIfLoading(engine: DeskEngine, st: State<DeskUi>) {
    // State is read once per call, so a later switch to LOADING triggers nothing.
    if (st.value.mode == DeskMode.LOADING) engine.refresh()
}
