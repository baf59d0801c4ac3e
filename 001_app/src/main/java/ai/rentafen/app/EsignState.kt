package ai.rentafen.app

/**
 * State of the in-app signing flow, kept free of UI so it can be checked
 * directly in JVM unit tests.
 */
data class EsignState(
    val tripId: String?,
    val stage: EsignStage = EsignStage.LOADING,
    val begin: EsignBegin? = null,
    val pdf: ByteArray? = null,
    val pages: Int = 0,
    val reachedEnd: Boolean = false,
    val consented: Boolean = false,
    val name: String = "",
    val strokes: List<List<InkPoint>> = listOf(),
    val busy: Boolean = false,
    val line: String? = null,
    val resultTitle: String? = null,
    val tell: String? = null,
    val reason: String? = null,
    val status: String? = null,
    val specimen: Boolean = false,
) {
    /**
     * True only on the sign stage, when nothing is in flight, the name is
     * acceptable and enough ink has been laid down (see [inkPixels]).
     */
    val canSign: Boolean
        get() = stage == EsignStage.SIGN
            && !busy
            && nameOk(name)
            && inkPixels(strokes) >= 600 // a real signature, not a stray tick

    /**
     * Reports only whether a name was entered and how many strokes there are, so the typed name,
     * the ink points and the PDF bytes never appear in this string.
     */
    override fun toString(): String =
        "EsignState(stage=${stage.key}, pages=$pages, end=$reachedEnd, consented=$consented, " +
            "name=${name.isNotBlank()}, strokes=${strokes.size}, busy=$busy, reason=$reason, status=$status)"
}
