package ai.rentafen.app

/** The outcome of a transcription, stated so callers cannot conflate the cases. */
sealed interface TranscribeResult {
    /**
     * A completed transcription with its text, kept separate from Empty and Failed.
     */
    data class Text(val text: String) : TranscribeResult

    /** Transcribed, but nothing came back. */
    data object Empty : TranscribeResult

    /** The transcription could not be completed. */
    data object Failed : TranscribeResult
}
