/*
 * Holds the state of a slot-change flow and the small Compose pieces its surface uses.
 * ChangeFlowModel keeps the live change card, its key and three draft strings as snapshot state,
 * so reads recompose on change. SlotChangeInputs gathers those values with the spoken text and the
 * error and action messages. The helpers render a right-aligned input, wrap refund step rows, set
 * card semantics, start a change action only when idle, and pick a card's horizontal padding by
 * slot status.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Observable state of the change flow. */
private class ChangeFlowModel(scope: CoroutineScope) {
    var changeCard by mutableStateOf<ChangeCard?>(null)
    var changeCardKey by mutableStateOf("")
    var changeDraftFlightNo by mutableStateOf("")
    var changeDraftDate by mutableStateOf("")
    var changeDraftFare by mutableStateOf("")
    /**
     * Yields 0 when no card is loaded; otherwise the number of entries in pendingByProductKey.
     */
    val pendingCount: Int get() = changeCard?.pendingByProductKey?.size ?: 0
    /**
     * A plain map, not snapshot state, so writes to it do not trigger recomposition on their own.
     */
    val sepFor = mutableMapOf<String, PassengerChangeSeparation>()
    val cancelledSlots = mutableStateListOf<CancelledSlot>()

    /**
     * The card and its key are assigned before stageJson, so both fields already hold the new
     * values when staging runs.
     */
    fun applyPatch(changeCard: ChangeCard?, changeCardKey: String, contentVersion: Int) {
        this.changeCard = changeCard
        this.changeCardKey = changeCardKey
        stageJson(changeCard, changeCardKey)
    }
}
private class CancelledSlot(val label: String, val freed: String, val narr: String, val icao: String?, val icaoCreated: String?)

/** The slot-change surface's inputs — spoken + surface draft + live card + commitError + actionMsg. */
@Immutable
@Stable
data class SlotChangeInputs(
    val spokenText: String,
    val flightNo: String,
    val date: String,
    val fare: String,
    val card: ChangeCard?,
    val cardKey: String,
    val pendingCount: Int,
    val changeCommitError: String?,
    val changeActionMsg: String?,
)

/** A full-width, right-aligned single-line field that shows [placeholder] while empty and is described by [label]. */
@Composable
private fun ChangeInput(
    label: String, value: String, onChange: (String) -> Unit,
    placeholder: String, enabled: Boolean, keyboard: KeyboardType,
    tag: String
) {
    val t = LocalVType.current
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // The placeholder is drawn in the same Box behind the field, only while the value is empty
        // and a placeholder is given; both are end-aligned so they line up.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
            BasicText(text = placeholder, style = t.sans(15.sp, V.t3).copy(textAlign = TextAlign.End), maxLines = 1)
        }
        // Keyed on label, so the same semantics lambda is reused across recompositions until the
        // label changes.
        val sem: SemanticsPropertyReceiver.() -> Unit = remember(label) { { contentDescription = label } }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .fillMaxWidth()
                .testTag(tag)
                .semantics(properties = sem),
            enabled = enabled,
            textStyle = t.sans(15.sp, V.t1, FontWeight.Medium).copy(textAlign = TextAlign.End),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(V.voice)
        )
    }
}

@Composable
private fun ChangeSlotRefundStep(index: Int, card: ChangeCard, step: RefundStep) {
    // Passes the card's total step count and the tag prefix so each row can place itself within
    // the list.
    RefundStepRow(index, card.steps.size, step, "rentafen-change-step-")
}

private fun Modifier.changeSlotCardDescription(description: String) = semantics {
    contentDescription = description
}

// Ignored while a change action is already running.
private fun changeSlotAction(busy: Boolean, engine: RentafenEngine, key: String, s: String) {
    if (!busy) engine.changeActionAsync(key)
}

/**
 * Only ProposedRefund overrides the caller's padding: with cardPadding of 16.dp, a ProposedRefund
 * card gets 5.dp and every other status gets 16.dp.
 */
private fun changeSlotCardHorizontalPadding(cardPadding: Dp, status: SlotStatus): Dp =
    if (status == SlotStatus.ProposedRefund) 5.dp else cardPadding
