/*
 * Calls onReturn straight after openInAppTab returns, on the same thread, so the refresh never
 * waits for the user to come back.
 */
package ai.rentafen.app

/**
 * Opens a web page in the platform's in-app tab (or its browser, where there is no tab). The
 * platforms give no signal when the page is left, so [onReturn] runs as soon as the page has been
 * handed over; its refresh picks up whatever the page changed.
 */
object InAppTab {
    fun open(platform: RentafenPlatform, url: String, onReturn: () -> Unit) {
        platform.openInAppTab(url)
        onReturn()
    }
}
