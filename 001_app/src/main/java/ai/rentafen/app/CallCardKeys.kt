package ai.rentafen.app

/** Keys of the card buttons that start a call. */
object CallCardKeys {
    const val CALL_NOW = "call_now"
    const val BOOK = "book"

    /**
     * Only these two keys start a call; any other key gives false.
     */
    fun isCallKey(key: String) = key == CALL_NOW || key == BOOK
}
