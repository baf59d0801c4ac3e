package ai.rentafen.app

/** The whole of what the desk can show. */
enum class DeskMode {
    /**
     * Only SIGNED_OUT hides the desk, and not when opened from a link.
     */
    SIGNED_OUT,
    LOADING,
    NO_SHIFT,
    NOT_STARTED,
    READY,
    CARD,
    BREAK,
    FILL,
    QUEUE_EMPTY,
    SHIFT_ENDED,
    INBOUND,
}
