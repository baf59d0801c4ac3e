package ai.rentafen.app

/** Asks the user for a store rating. */
interface StoreReview {
    val store: String
    fun request()
}
