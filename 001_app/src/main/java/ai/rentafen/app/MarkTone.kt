package ai.rentafen.app

/** The light plane a mark settles on (see [MarkLight.lightness]) — fixed dark, fixed light, or
 *  following the time of day. */
enum class MarkTone { AUTO, DARK, LIGHT }
