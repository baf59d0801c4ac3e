package ai.rentafen.app

/** [theirs] defaults to whether [mark] is [PickMark.YOURS]. */
internal data class CompareLight(val requested: String?, val lit: String?, val mark: PickMark?, val theirs: Boolean = mark == PickMark.YOURS)
