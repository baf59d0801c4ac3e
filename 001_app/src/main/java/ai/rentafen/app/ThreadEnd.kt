package ai.rentafen.app

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

/**
 * Pin the newest message to the viewport bottom after the list has measured.
 * [scrollToItem] alone stops when the last item's **start** is onscreen, which
 * can leave part of the item below the viewport. One frame later, nudge further
 * if the thread can still scroll.
 */
suspend fun LazyListState.scrollToThreadEnd() {
    // Await one frame so layoutInfo reflects the measured list rather than a stale count.
    withFrameNanos {}
    val n = layoutInfo.totalItemsCount
    // An empty thread has no last index.
    if (n == 0) return
    scrollToItem(n - 1)
    // Must await another frame: [canScrollForward] reflects the prior layout until
    // the LazyColumn remeasures after [scrollToItem]. Otherwise we skip the extra
    // scroll and the list can stay short of the true end.
    withFrameNanos {}
    if (!canScrollForward) return
    // The list clamps scrolling at its end, so this oversized delta simply scrolls fully down.
    scrollBy(1_000_000f)
}
