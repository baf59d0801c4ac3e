package ai.rentafen.app

/** One paid option. */
data class PaidOption(val key: String, val label: String)
