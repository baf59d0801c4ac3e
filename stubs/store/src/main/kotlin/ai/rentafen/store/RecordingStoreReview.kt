// Stand-in for the app store's review dialog (the host StoreReview asks for), which the desktop program
// can't reach. It only records each request, in memory and as a line on stderr, and does nothing else.
// Start: the desktop start hands it to the engine: `engine.storeReview = RecordingStoreReview()`.
package ai.rentafen.store

import ai.rentafen.app.StoreReview

/** [store] is the key the app-stores list must show live, by default the desktop store for this OS. */
class RecordingStoreReview(override val store: String = desktopStore()) : StoreReview {
    /** When each review was asked for, in epoch ms. */
    val requests: MutableList<Long> = java.util.Collections.synchronizedList(mutableListOf())

    override fun request() {
        requests += System.currentTimeMillis()
        System.err.println("store review requested ($store), recorded by the stand-in")
    }
}

private fun desktopStore(): String {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return when {
        "mac" in os -> "mac_app_store"
        "win" in os -> "microsoft_store"
        else -> "flathub"
    }
}
