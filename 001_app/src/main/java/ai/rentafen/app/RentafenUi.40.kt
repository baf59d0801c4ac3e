package ai.rentafen.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

@Composable
private fun Handoff(engine: RentafenEngine, st: AppState) = HandoffScreen(engine, st)


// Disabled links are drawn faded.
private fun textLinkAlpha(enabled: Boolean, layer: GraphicsLayerScope) {
    layer.alpha = if (enabled) 1f else .4f
}

@Composable
private fun textLinkRestart(label: String, enabled: Boolean, quiet: Boolean, onClick: () -> Unit) {
    TextLink(label, enabled, quiet, onClick)
}


@Composable
private fun fieldLabelRestart(text: String) {
    FieldLabel(text)
}


@Composable
private fun firstRunScreenRestart(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    FirstRunScreen(engine = engine, st = st, platform = platform)
}

@Composable
private fun firstRunContent(st: AppState, engine: RentafenEngine, platform: RentafenPlatform, markSlot: Modifier) {
    // Without a trip, the welcome screen is shown instead of the trip flow.
    if (st.noTrip) {
        WelcomeScreen(engine, st, platform, markSlot)
    } else {
        FirstRunTrip(engine, st, platform, markSlot)
    }
}

@Composable
private fun firstRunPassportAction(
    st: AppState,
    platform: RentafenPlatform,
    engine: RentafenEngine,
) {
    // The first branch that matches wins, so a checked-off or stored passport hides the upload tag
    // and the Scan pill.
    when {
        // Nothing to offer once the passport is checked off or already on file.
        st.checklist["add_missing_passports"] == true -> {}
        st.wallet?.passportOnFile == true -> {}
        st.passportUploading -> SmallTag("Storing…")
        platform.canScanDocument -> Pill("Scan", true, voice = true, onClick = { openScan(platform, engine) })
        else -> SmallTag("On your phone")
    }
}

@Composable
private fun firstRunPushAction(
    engine: RentafenEngine,
    st: AppState,
    platform: RentafenPlatform,
) {
    PushAnswer(engine, st, platform)
}

private fun codeEntryFocused(
    focused: MutableState<Boolean>,
): Boolean = focused.value

private fun codeEntryFocused(
    focused: MutableState<Boolean>,
    value: Boolean,
) {
    focused.value = value
}

private fun codeEntryHadFocus(
    hadFocus: MutableState<Boolean>,
): Boolean = hadFocus.value

private fun codeEntryHadFocus(
    hadFocus: MutableState<Boolean>,
    value: Boolean,
) {
    hadFocus.value = value
}

private fun codeEntryFocusChanged(
    focused: MutableState<Boolean>,
    hadFocus: MutableState<Boolean>,
    focusState: FocusState,
) {
    // Copied on every focus event, whether gained or lost.
    codeEntryFocused(focused, focusState.isFocused)
    // hadFocus is only ever set to true here and never cleared, so it records that the field was
    // focused at some point, not that it is focused now.
    if (focusState.isFocused) codeEntryHadFocus(hadFocus, true)
}

private fun codeEntrySemantics(receiver: SemanticsPropertyReceiver) {
    receiver.contentDescription = "Six-digit code"
}

// Reports only real changes, and completes once every box is filled.
private fun codeEntryValueChange(
    value: String,
    onChange: (String) -> Unit,
    boxes: Int,
    onComplete: (String) -> Unit,
    raw: String,
) {
    val next = cleanCode(raw)
    if (next != value) {
        onChange(next)
        // onComplete runs after onChange. Because of the check above, producing the same full code
        // again does not fire it twice. Example: with value "12345", six boxes and a sixth digit
        // typed, onChange and then onComplete both get "123456".
        if (next.length == boxes) onComplete(next)
    }
}

@Composable
private fun codeEntryRestart(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    onComplete: (String) -> Unit,
    probeTag: String,
) {
    CodeEntry(value, onChange, enabled, onComplete, probeTag)
}
