package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Pure 2-column pairing.
 * 1 item -> one row with a single cell; 2 -> one row; 3 -> two
 * rows (4 -> two rows). Order is preserved.
 */
fun <T> pairRows(items: List<T>): List<List<T>> = items.chunked(2)

/**
 * Renders [items] as a 2-column grid of [Row]s. Each cell receives
 * `Modifier.weight(1f)` within its own row, and the grid is start aligned.
 * [cell] composes one item. [gap]/[rowGap] are column/row spacing;
 * [rowHeight] fixes each row's height, or rows fit their content when null.
 */
@Composable
fun <T> PairedGrid(
    items: List<T>,
    modifier: Modifier = Modifier,
    gap: Dp = 8.dp,
    rowGap: Dp = gap,
    rowHeight: Dp? = null,
    cell: @Composable (item: T, rowModifier: Modifier) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(rowGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty list yields no rows, so the column composes nothing. Five items give rows of 2,
        // 2 and 1.
        for (row in pairRows(items)) {
            // A fixed height applies to every row, including a trailing single-item row.
            val rowMod = if (rowHeight != null) Modifier.fillMaxWidth().height(rowHeight)
            else Modifier.fillMaxWidth()
            Row(
                modifier = rowMod,
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Top,
            ) {
                // row holds 1..2 items; weight(1f) shares the row width among its cells.
                for (item in row) {
                    // With an odd item count the last row holds one item, whose weight is the only
                    // one in that row, so it spans the full width rather than half of it.
                    cell(item, Modifier.weight(1f))
                }
            }
        }
    }
}
