package ai.rentafen.app

/**
 * Observation hooks for layout tests. Nothing here changes what the composables
 * render; callers only subscribe.
 */
object LayoutProbe {
    var sink: ((String, List<Int>) -> Unit)? = null

    /** Called when a tag's live count drops to zero. */
    var gone: ((String) -> Unit)? = null

    var meter: ((String, Float) -> Unit)? = null

    // Live count per tag.
    private val live = HashMap<String, Int>()

    internal fun enter(tag: String) {
        live[tag] = (live[tag] ?: 0) + 1
    }

    internal fun leave(tag: String) {
        // A leave with no matching enter gives n=0, so gone still fires for that tag.
        val n = (live[tag] ?: 1) - 1
        if (n <= 0) live.remove(tag) else live[tag] = n
        if (n <= 0) gone?.invoke(tag)
    }
}
