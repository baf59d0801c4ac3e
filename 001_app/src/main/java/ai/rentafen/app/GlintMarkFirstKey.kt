package ai.rentafen.app

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Suspends until the key differs from [excluded] and returns that key. */
internal suspend fun glintMarkFirstKey(
    keyState: State<Int>,
    excluded: Int,
): Int = snapshotFlow { keyState.value }.first { it != excluded }
