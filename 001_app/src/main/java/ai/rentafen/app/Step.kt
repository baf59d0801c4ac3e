package ai.rentafen.app

/** One timeline step; state is compared against "done" and "current". */
data class Step(val key: String, val label: String, val state: String, val detail: String?) {
    /**
     * Any other state string is neither done nor current.
     */
    val done get() = state == "done"
    val current get() = state == "current"
}
