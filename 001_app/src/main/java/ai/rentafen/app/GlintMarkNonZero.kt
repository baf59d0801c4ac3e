package ai.rentafen.app

/** True once the key is non-zero. */
internal val glintMarkNonZero: suspend (Int) -> Boolean = { it != 0 }
