package ai.rentafen.app

/** State of sending a signed copy of a contract.
 *
 * `pages` holds one image per page; `pdf`, when set, is a single flattened document
 * and counts as one page.
 */
data class SignedCopyState(
    val pages: List<ByteArray> = emptyList(),
    /** A single flattened PDF. A non-null value here counts as one page. */
    val pdf: ByteArray? = null,
    val sending: Boolean = false,
    val notice: String? = null,
    val error: Boolean = false,
    /** The screen should offer a rescan. */
    val rescan: Boolean = false,
) {
    /** How many pages the person sent. */
    val count: Int
        get() = if (pdf != null) 1 else pages.size

    // Byte arrays are compared by identity, not content.
    override fun equals(other: Any?): Boolean =
        other is SignedCopyState &&
            other.pages.size == pages.size &&
            other.pages.zip(pages).all { (a, b) -> a === b } &&
            other.pdf === pdf &&
            other.sending == sending &&
            other.notice == notice &&
            other.error == error &&
            other.rescan == rescan

    /**
     * Only array sizes go into the hash, never contents or identity. This still agrees with
     * equals, because equal states hold the very same array instances and so the same sizes.
     * Different arrays of equal size may collide, which a hash allows.
     */
    override fun hashCode(): Int =
        listOf(pages.size, pdf?.size, sending, notice, error, rescan).hashCode()
}
