package ai.rentafen.app

/** One step of the answer trail. */
data class AnswerStep(
    val text: String,
    val done: Boolean,
    /** The live line that currently moves. */
    val now: Boolean,
)
