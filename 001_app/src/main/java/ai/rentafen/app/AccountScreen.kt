/*
 * Renders the Account tab and the bottom sheet that its rows open, and turns each sheet's Save
 * into a call on RentafenEngine. The tab reads AppState.profile and its preference map, and each
 * row calls engine.openAccountSheet with an AccountSheet value. AccountSheetOverlay then draws
 * whichever sheet AppState.accountSheet names, with edit state remembered inside that sheet and
 * seeded from the profile. Saves run in a coroutine from rememberCoroutineScope through small
 * suspend helpers. While AppState.accountBusy is true the inputs and buttons are disabled, and
 * results come back only through AppState (accountNotice, accountError, emailChangeTo).
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.seq1.kit.ui.ThemeMode
import net.seq1.kit.ui.consoleThemeMode
import net.seq1.kit.ui.motionTween

// The profile's preference keys the account rows show and the preference sheets change.
private const val PREF_CONTACT = "preferred_contact_channel"
/**
 * Stored as text. The party row shows it with " people" appended, and the party sheet parses it
 * with toIntOrNull, falling back to 2.
 */
private const val PREF_PARTY = "usual_party_size"
/**
 * The pets sheet writes "no" or "yes" here, and the row shows the stored text as it is.
 */
private const val PREF_PETS = "travels_with_pets"

/**
 * The Account tab: the profile rows (each opens its [AccountSheet]), the preferences, the
 * appearance (day, blue, night), sign out and delete account.
 */
@Composable
fun AccountScreen(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    // This scope is cancelled when the screen leaves composition, which also cancels a sign-out
    // still suspended in it.
    val scope = rememberCoroutineScope()
    val p = st.profile
    // With no profile, every row value is blank, so every row reads "Add".
    val prefs: Map<String, String> = p?.preferences ?: emptyMap()
    ScrollingScreen(
        "account",
        header = {
            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.Center) {
                BasicText("ACCOUNT", style = t.eyebrow(V.t3))
                Spacer(Modifier.height(4.dp))
                // Null parts are dropped before joining. For example, firstName "Ana" with
                // lastName null gives "Ana", and both null give "", which falls back to "Your
                // account".
                val name = listOfNotNull(p?.firstName, p?.lastName).joinToString(" ")
                BasicText(name.ifBlank { "Your account" }, Modifier.a11yHeading(), style = t.serif(28.sp), maxLines = 1)
            }
        },
    ) {
        // The same join as the header, and a blank result shows "Add".
        AccountRow("Name", listOfNotNull(p?.firstName, p?.lastName).joinToString(" "), "account-name") { engine.openAccountSheet(AccountSheet.NAME) }
        AccountRow("Phone", p?.phone.orEmpty(), "account-phone") { engine.openAccountSheet(AccountSheet.PHONE) }
        AccountRow("Email", p?.email.orEmpty(), "account-email") { engine.openAccountSheet(AccountSheet.EMAIL) }
        Spacer(Modifier.height(20.dp))
        BasicText("PREFERENCES", style = t.eyebrow(V.t3))
        AccountRow("Best way to reach you", prefs[PREF_CONTACT].orEmpty(), "account-contact") { engine.openAccountSheet(AccountSheet.CONTACT) }
        // A stored "4" shows as "4 people". A missing key gives an empty string, so the row reads
        // "Add".
        AccountRow("Usually travelling", prefs[PREF_PARTY]?.let { "$it people" }.orEmpty(), "account-party") { engine.openAccountSheet(AccountSheet.PARTY) }
        AccountRow("Pets", prefs[PREF_PETS].orEmpty(), "account-pets") { engine.openAccountSheet(AccountSheet.PETS) }
        Spacer(Modifier.height(20.dp))
        BasicText("APPEARANCE", style = t.eyebrow(V.t3))
        Spacer(Modifier.height(10.dp))
        // The current theme mode is read here only to mark its pill solid; engine.setTheme is what
        // changes it.
        val mode = consoleThemeMode()
        Row(Modifier.fillMaxWidth().probe("account-appearance"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(ThemeMode.DAY, ThemeMode.BLUE, ThemeMode.NIGHT).forEach { m ->
                Pill(m.label, solid = m == mode) { engine.setTheme(m) }
            }
        }
        Spacer(Modifier.height(28.dp))
        // Disabled while another account call is in flight, using the same accountBusy flag the
        // sheets use.
        WidePill("Sign out", solid = false, enabled = !st.accountBusy) { scope.launch { signOutAccount(engine) } }
        Spacer(Modifier.height(12.dp))
        // This link only opens the DELETE sheet. Deletion waits for that sheet's own button.
        TextLink("Delete account", quiet = true) { engine.openAccountSheet(AccountSheet.DELETE) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun AccountRow(label: String, value: String, tag: String, onClick: () -> Unit) {
    // The wrapping Box carries the tag and the click, so the whole InfoRow is the tap target.
    Box(Modifier.fillMaxWidth().probe(tag).clickable(onClick = onClick)) { InfoRow(label, value.ifBlank { "Add" }) }
}

/** The sheet for the open [AppState.accountSheet], over a scrim that closes it. */
@Composable
fun AccountSheetOverlay(engine: RentafenEngine, st: AppState) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    // Progress moves to 1 while a sheet is set. It drives both the overlay's fade and the card's
    // slide up.
    val progress by animateFloatAsState(if (st.accountSheet != null) 1f else 0f, motionTween(600, V.ease), label = "account-sheet")
    // With no sheet open, the overlay draws nothing.
    val sheet = st.accountSheet ?: return
    val p = st.profile
    // The preferences as they were when this composed. They are handed to preferenceChanges as
    // `before` by each preference save.
    val before: Map<String, String> = p?.preferences ?: emptyMap()
    val busy = st.accountBusy
    Box(Modifier.fillMaxSize().probe("account-sheet").graphicsLayer { alpha = progress }) {
        // Any tap on the scrim closes the sheet without saving.
        Box(Modifier.fillMaxSize().background(V.scrim).pointerInput(Unit) { detectTapGestures { engine.closeAccountSheet() } })
        val shape = RoundedCornerShape(V.rSheet)
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = V.barHeight)
                .probe("account-sheet-card")
                .graphicsLayer { translationY = (1f - progress) * 24.dp.toPx() }
                .clip(shape)
                .background(V.s1)
                .border(1.dp, V.line, shape)
                // Taps on the card itself stay off the scrim.
                .pointerInput(Unit) { accountSheetTapHandler() }
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            val title = when (sheet) {
                AccountSheet.NAME -> "Your name"
                AccountSheet.PHONE -> "Your phone"
                // The email title switches once the engine has set emailChangeTo, marking the code
                // step.
                AccountSheet.EMAIL -> if (st.emailChangeTo == null) "Your email" else "Check your email"
                AccountSheet.PARTY -> "Who usually travels"
                AccountSheet.PETS -> "Travelling with pets"
                AccountSheet.CONTACT -> "How to reach you"
                AccountSheet.DELETE -> "Delete your account"
            }
            BasicText(title, Modifier.a11yHeading(), style = t.serif(24.sp), maxLines = 1)
            Spacer(Modifier.height(14.dp))
            when (sheet) {
                AccountSheet.NAME -> {
                    // Seeded only when this branch first composes. Later profile updates do not
                    // overwrite what the user has typed while the sheet stays open.
                    val first = remember { mutableStateOf(p?.firstName.orEmpty()) }
                    val last = remember { mutableStateOf(p?.lastName.orEmpty()) }
                    AccountField("First name", first.value, { first.value = it }, "First name", !busy)
                    Spacer(Modifier.height(10.dp))
                    AccountField("Last name", last.value, { last.value = it }, "Last name", !busy)
                    // The MutableState holders are passed rather than their text, so
                    // saveNameChange reads them when the coroutine runs.
                    SheetSave(busy) { scope.launch { saveNameChange(engine, first, last) } }
                }
                AccountSheet.PHONE -> {
                    val phone = remember { mutableStateOf(p?.phone.orEmpty()) }
                    AccountField("Phone", phone.value, { phone.value = it }, "+44 7700 900000", !busy)
                    SheetSave(busy) { scope.launch { savePhoneFromSheet(engine, phone) } }
                }
                AccountSheet.EMAIL -> {
                    // Starts blank. The current address appears only as the placeholder.
                    val email = remember { mutableStateOf("") }
                    val code = remember { mutableStateOf("") }
                    // A null emailChangeTo means the first step, asking for the new address.
                    // Otherwise the sheet shows code entry.
                    val step2 = st.emailChangeTo != null
                    if (!step2) {
                        AccountField("New email", email.value, { email.value = it }, p?.email ?: "you@example.com", !busy)
                    } else {
                        BasicText("We sent a six-digit code to ${st.emailChangeTo}.", style = t.sans(13.sp, V.t2, lineHeight = 1.4f))
                        Spacer(Modifier.height(10.dp))
                        // CodeEntry's last callback hands over a code, which goes straight to
                        // verifyEmailCode. The Confirm button sends the code held in the code
                        // state instead.
                        CodeEntry(code.value, { code.value = it }, !busy, { c -> scope.launch { verifyEmailCode(engine, c) } })
                    }
                    // Both the label and the action follow step2, as read at this composition.
                    SheetSave(busy, if (step2) "Confirm" else "Send a code") { scope.launch { submitEmailStep(step2, engine, code, email) } }
                }
                AccountSheet.PARTY -> {
                    // A stored "4" starts the counter at 4. A missing or non-numeric value starts
                    // it at 2.
                    val passengers = remember { mutableIntStateOf(before[PREF_PARTY]?.toIntOrNull() ?: 2) }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Minus stops at 1 and plus stops at 19. A stored value above that range,
                        // such as 25, shows as it is: plus is disabled and it can only go down.
                        Pill("−", solid = false, enabled = passengers.intValue > 1) { passengers.intValue-- }
                        BasicText("${passengers.intValue}", style = t.serif(24.sp))
                        Pill("+", solid = false, enabled = passengers.intValue < 19) { passengers.intValue++ }
                    }
                    SheetSave(busy) { scope.launch { savePartyPreference(engine, before, passengers) } }
                }
                AccountSheet.PETS -> {
                    // With no stored value the choice starts at "no".
                    val pets = remember { mutableStateOf(before[PREF_PETS] ?: "no") }
                    SheetChoices(listOf("no" to "No pets", "yes" to "Yes, with pets"), pets)
                    SheetSave(busy) { scope.launch { savePetsPreference(engine, before, pets) } }
                }
                AccountSheet.CONTACT -> {
                    // With no stored value the choice starts at "email".
                    val contact = remember { mutableStateOf(before[PREF_CONTACT] ?: "email") }
                    SheetChoices(listOf("email" to "Email", "phone" to "Phone"), contact)
                    SheetSave(busy) { scope.launch { saveContactPreference(engine, before, contact) } }
                }
                AccountSheet.DELETE -> {
                    BasicText(
                        "Your trips, documents and messages are removed and you are signed out. This cannot be undone.",
                        style = t.sans(13.sp, V.t2, lineHeight = 1.4f),
                    )
                    // This button is the only place the tab calls deleteAccount.
                    SheetSave(busy, "Delete my account") { scope.launch { deleteAccountNow(engine) } }
                }
            }
            // The engine's latest account message shows under whichever sheet is open.
            // accountError only changes the text colour.
            st.accountNotice?.let {
                Spacer(Modifier.height(10.dp))
                BasicText(
                    it, Modifier.probe("account-notice").a11yLive(),
                    style = t.sans(13.sp, if (st.accountError) V.signal else V.t2, lineHeight = 1.4f),
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Closing drops the sheet's remembered edits when its branch leaves composition, so
            // reopening starts again from the profile.
            TextLink("Cancel", quiet = true) { engine.closeAccountSheet() }
        }
    }
}

@Composable
private fun SheetSave(busy: Boolean, label: String = "Save", onClick: () -> Unit) {
    Spacer(Modifier.height(16.dp))
    WidePill(if (busy) "Saving…" else label, solid = true, enabled = !busy, onClick = onClick)
}

@Composable
private fun SheetChoices(options: List<Pair<String, String>>, state: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) -> Pill(label, solid = state.value == value) { state.value = value } }
    }
}

// Swallows taps with an empty handler.
private suspend fun PointerInputScope.accountSheetTapHandler() {
        // detectTapGestures keeps suspending while the pointer input is active.
        detectTapGestures(onTap = { })
}

/**
 * Takes the remembered holders, so the Save lambda can pass them straight through.
 */
private suspend fun saveNameChange(
    engine: RentafenEngine,
    firstState: MutableState<String>,
    lastState: MutableState<String>,
) {
    // Both names are read at call time and sent together, unchecked here.
    engine.saveName(
        firstName = firstState.value,
        lastName = lastState.value,
    )
}

// Saves the phone number currently entered in the phone sheet.
suspend fun savePhoneFromSheet(engine: RentafenEngine, phone: MutableState<String>) {
    // Reads the state once at call time, so later edits are not saved.
    engine.savePhone(phone.value)
}

/**
 * `before` is the map captured when the overlay last composed, not re-read at save time. Each of
 * the three preference savers pairs it with one new value.
 */
private suspend fun saveContactPreference(
    engine: RentafenEngine,
    before: Map<String, String>,
    contactState: MutableState<String>,
) {
    // Only the contact value is passed; party and pets go as null, read once here.
    engine.savePreferences(
        preferenceChanges(
            before = before,
            afterContact = contactState.value,
            afterParty = null,
            afterPets = null,
        ),
    )
}

/**
 * The counter from mutableIntStateOf is a MutableIntState, which is also a MutableState<Int>, so
 * it is accepted here.
 */
private suspend fun savePartyPreference(
    engine: RentafenEngine,
    before: Map<String, String>,
    passengersState: MutableState<Int>,
) {
    // Only the party count is passed; contact and pets go in as null.
    engine.savePreferences(
        preferenceChanges(
            before = before,
            afterContact = null,
            afterParty = passengersState.value,
            afterPets = null,
        ),
    )
}

private suspend fun savePetsPreference(
    engine: RentafenEngine,
    before: Map<String, String>,
    petsState: MutableState<String>,
) {
    // Only the pets value is passed; contact and party go in as null.
    engine.savePreferences(
        preferenceChanges(
            before = before,
            afterContact = null,
            afterParty = null,
            afterPets = petsState.value,
        ),
    )
}

/**
 * step2 comes from the composition at the time of the tap, so it reflects emailChangeTo as it
 * stood then.
 */
private suspend fun submitEmailStep(
    step2: Boolean,
    engine: RentafenEngine,
    codeState: MutableState<String>,
    emailState: MutableState<String>,
) {
    // Only one state is read per call: code if step2, else email.
    if (step2) {
        engine.verifyEmailChange(codeState.value)
    } else {
        engine.requestEmailChange(emailState.value)
    }
}

private suspend fun verifyEmailCode(
    engine: RentafenEngine,
    code: String,
) {
    // The code is forwarded as given, with no trimming or check.
    engine.verifyEmailChange(code)
}

/**
 * Reached only from the DELETE sheet's button.
 */
private suspend fun deleteAccountNow(engine: RentafenEngine) {
    // Called directly; nothing here confirms first or catches failures.
    engine.deleteAccount()
}

private suspend fun signOutAccount(engine: RentafenEngine) {
    // Suspends until signOut returns; nothing here catches its failures.
    engine.signOut()
}
