package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

data class CompareView(
    val rows: List<String>,
    val rowLabels: Map<String, String>,
    val columns: List<CompareColumn>,
    val bestByRow: Map<String, String>,   // row -> winning option_id
    val suggestedId: String?,
    val suggestionReason: String?,
    val questions: List<String>,
    /** The facts every column shares (by row), including any row folded in because every
     *  column reads the same. */
    val shared: List<CompareSharedLine> = emptyList(),
) {
    fun best(row: String, id: String): Boolean = bestByRow[row] == id

    /** Data rows of the spec grid, without the header rows. */
    val bodyRows: List<String>
        get() = rows.filter { it !in GRID_HEAD_ROWS }

    /** The rows the comparison table prints: the body rows, plus every shared row with a known
     *  grid height that is neither a header row nor already among the rows. */
    val tableRows: List<String>
        get() {
            val sharedRows = shared.map { it.row }
            // Rows folded away in from() are no longer in rows, so they come back here; distinct
            // stops a row with several shared lines from printing twice.
            val folded = sharedRows
                .filter { it in GRID_ROW_HEIGHT && it !in GRID_HEAD_ROWS && it !in rows }
                .distinct()
            return bodyRows + folded
        }

    companion object {
        fun from(card: JsonObject?): CompareView? {
            if (card == null) return null
            val g = obj(card, "grid") ?: return null
            // Keep only rows with a known grid height.
            val sent = strs(g, "rows").filter { it in GRID_ROW_HEIGHT }
            if (sent.isEmpty()) return null                       // no rows → nothing to render
            // Parse the shared-facts block, if one was sent; lines without a row or text are skipped.
            val sharedSent = arr(g, "shared").mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val row = str(o, "row") ?: return@mapNotNull null
                val text = str(o, "text")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                CompareSharedLine(row = row, label = str(o, "label") ?: "", text = text)
            }
            val labelsObj = obj(g, "row_labels")
            // Shared rows get labels too. row_labels wins, then the first shared line's own label,
            // then an empty string.
            val rowLabels = (sent + sharedSent.map { it.row }).associateWith { r ->
                labelsObj?.let { str(it, r) } ?: sharedSent.firstOrNull { it.row == r }?.label ?: ""
            }
            val columns = arr(g, "columns").mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val id = str(o, "option_id") ?: return@mapNotNull null
                val c = obj(o, "cells")
                CompareColumn(
                    optionId = id,
                    label = str(o, "label") ?: "Aircraft",
                    recommended = bool(o, "recommended") == true,
                    recommendedReason = str(o, "recommended_reason"),
                    cells = sent.mapNotNull { r -> c?.let { str(it, r) }?.takeIf { t -> t.isNotBlank() }?.let { r to it } }.toMap() +
                        sharedSent.associate { it.row to it.text },   // shared value on every column
                )
            }.take(5)
            if (columns.size < 2) return null                     // a "comparison" needs ≥2 columns
            val bAll = obj(g, "best_by_row")
            val best = if (bAll != null) bAll.keys.mapNotNull { k -> str(bAll, k)?.let { k to it } }.toMap() else emptyMap()
            // With a `shared` block present, the rows are taken as sent: header rows stay, other
            // rows stay only if some column has a cell for them. Without it, a row whose cells
            // all match folds into the shared lines, and a row with no cells at all drops.
            val rowsAreServerAuthored = g.get("shared") != null
            val folded = mutableListOf<CompareSharedLine>()
            val rows = if (rowsAreServerAuthored) {
                sent.filter { it in GRID_HEAD_ROWS || columns.any { c -> c.cells[it] != null } } // trimmed-to-empty still drops
            } else sent.filter { r ->
                if (r in GRID_HEAD_ROWS) return@filter true
                val vals = columns.map { it.cells[r] }            // already shared-merged
                when {
                    vals.all { it == null } -> false
                    // Every column holds the same non-null text here, so vals[0] cannot be null;
                    // the row moves to the shared lines and leaves the grid.
                    vals.all { it != null && it == vals[0] } -> { folded += CompareSharedLine(r, rowLabels[r] ?: "", vals[0]!!); false }
                    else -> true
                }
            }
            // The card's suggested option wins; otherwise the first recommended column.
            val suggestedId = str(card, "suggested_option_id")
                ?: columns.firstOrNull { it.recommended }?.optionId
            val suggestionReason = str(card, "suggestion_reason")
            // At most three questions are kept.
            val questions = strs(card, "questions").take(3)
            return CompareView(rows, rowLabels, columns, best, suggestedId, suggestionReason, questions, sharedSent + folded)
        }
    }
}
