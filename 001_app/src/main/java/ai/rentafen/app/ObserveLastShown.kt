/*
 * Calls onLastShown each time the list comes to rest showing item count - 1 with no forward scroll
 * left.
 */
package ai.rentafen.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

internal suspend fun observeLastShown(
    list: LazyListState,
    count: Int,
    onLastShown: () -> Unit,
) {
    snapshotFlow {
        val lastVisible = list.layoutInfo.visibleItemsInfo.lastOrNull()
        // With count 0 the target index is -1, which never matches.
        lastVisible != null && lastVisible.index == count - 1 && !list.canScrollForward
    }.collect(DocumentPagesLastShownCollector(onLastShown))
}
