package ai.rentafen.app

/** Platform page scanner (Scan pane). */
interface PageScanner {
    /** Scan up to [maxPages] pages, returning each page as bytes, or an error message. */
    fun scan(maxPages: Int, onPages: (List<ByteArray>) -> Unit, onError: (String) -> Unit)
}
