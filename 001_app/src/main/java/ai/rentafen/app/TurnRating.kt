package ai.rentafen.app

/**
 * A fresh rating starts at zero stars, with no note and nothing saving.
 */
data class TurnRating(
    val turnId: String,
    val stars: Int = 0,
    val askComment: Boolean = false,
    val saving: Boolean = false,
    val note: RatingNote? = null,
    val helpful: Boolean = false,
)
