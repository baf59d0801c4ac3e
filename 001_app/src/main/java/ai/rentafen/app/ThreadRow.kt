/*
 * Holds stored messages and indexed live agent items as list rows, with keys prefixed by kind.
 */
package ai.rentafen.app

sealed interface ThreadRow {
    val key: String

    data class Stored(val message: TripMessage) : ThreadRow {
        override val key: String get() = "m-${message.id}"
    }

    data class Live(val index: Int, val item: AgentItem) : ThreadRow {
        override val key: String get() = "l-$index"
    }
}
