package ai.rentafen.app

/**
 * Swap a calendar entry onto the day after [day]. The target day is passed to the engine as a
 * `yyyy-MM-dd` day id.
 */
internal suspend fun swapToNextDay(engine: DeskEngine, id: String, day: Day) {
    val n = Day.fromEpochDay(day.epochDay + 1L)
    // Month and day are zero-padded: 2024, 3, 7 gives "2024-03-07".
    val nextDayId = "${n.y}-${n.m.toString().padStart(2, '0')}-${n.d.toString().padStart(2, '0')}"
    engine.swapDay(id, nextDayId)
}
