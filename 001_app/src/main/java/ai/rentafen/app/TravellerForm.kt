/*
 * Validates traveller details typed into a form and draws the full-screen Compose overlay that
 * edits them. travellerSave checks each non-blank field with helpers such as isoDate,
 * cleanNationality and cleanPassportNumber. It returns either the cleaned values keyed by field
 * name or the failing keys plus a sentence built by fixLine. TravellerFormOverlay fades the
 * overlay in and out from st.travellerForm, and FormBody lays out fixed-height slots for the bar,
 * the scrolling fields, the message and the actions. Every keystroke goes through
 * engine.editTravellerForm, and saving and scanning are handed to the engine, so this file holds
 * no form state of its own.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import net.seq1.kit.ui.motionTween

/** ISO date from `DD/MM/YYYY` or `YYYY/MM/DD`, or null. */
internal fun isoDate(text: String): String? {
    // Dots, dashes and spaces all become slashes, so "07.03.1990", "07-03-1990" and "07 03 1990"
    // split alike; empty pieces left by doubled separators are then filtered out.
    val clean = text.trim().replace('.', '/').replace('-', '/').replace(' ', '/')
    val parts = clean.split('/').filter { it.isNotEmpty() }
    if (parts.size != 3) return null
    // A four-character first part means year-first order, otherwise day-first; "1990/03/07" and
    // "07/03/1990" both give day "07", month "03", year "1990".
    val (day, month, year) = if (parts[0].length == 4) {
        Triple(parts[2], parts[1], parts[0])
    } else {
        Triple(parts[0], parts[1], parts[2])
    }
    val d = day.toIntOrNull() ?: return null
    val m = month.toIntOrNull() ?: return null
    val y = year.toIntOrNull() ?: return null
    // Two-digit years are rejected, so "07/03/90" returns null instead of picking a century.
    val full = year.length == 4
    if (!full || y !in 1900..2200 || m !in 1..12) return null
    // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
    val leap = y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)
    val days = intArrayOf(31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    // m was already checked against 1..12, so m - 1 is always an index from 0 to 11.
    val maxDays = days[m - 1]
    if (d !in 1..maxDays) return null
    // Zero padding gives fixed-width YYYY-MM-DD text, which sorts like the date itself; "7/3/1990"
    // becomes "1990-03-07".
    return "${y.toString().padStart(4, '0')}-${m.toString().padStart(2, '0')}-${d.toString().padStart(2, '0')}"
}

internal fun cleanPassportNumber(text: String): String? {
    // Separators are stripped before the length check, so "ab 12-345" becomes "AB12345" (7
    // characters) and passes the 5..20 range.
    val t = text.filter { it.isLetterOrDigit() }.uppercase()
    return if (t.length !in 5..20) null else t
}

internal fun cleanNationality(text: String): String? {
    // Only two or three letters A to Z pass after trimming and upper-casing: "gbr" gives "GBR",
    // while "GB1" and "G" give null.
    val t = text.trim().uppercase()
    return if (t.length !in 2..3 || !t.all { it in 'A'..'Z' }) null else t
}

/** Blank fields are skipped; every filled one must check out. */
internal fun travellerSave(f: TravellerFormState, todayIso: String): TravellerSave {
    // Insertion-ordered collections make fixLine name problems in form order and keep the saved
    // map in the same order.
    val problems = linkedSetOf<String>()
    val out = linkedMapOf<String, String>()

    if (f.name.isNotBlank()) {
        // Whitespace runs collapse before the length check, so "Ann   Lee" counts as 7 characters
        // and is stored as "Ann Lee".
        val name = f.name.trim().replace("\\s+".toRegex(), " ")
        if (name.length !in 2..120 || !name.any { it.isLetter() }) {
            problems += "full_name"
        } else {
            out["full_name"] = name
        }
    }
    if (f.dob.isNotBlank()) {
        val iso = isoDate(f.dob)
        // Both sides are padded ISO strings, so text comparison matches date order; this holds
        // only if todayIso is also YYYY-MM-DD. A birth date on or after today is flagged.
        if (iso == null || iso >= todayIso) problems += "date_of_birth" else out["date_of_birth"] = iso
    }
    if (f.nationality.isNotBlank()) {
        val code = cleanNationality(f.nationality)
        if (code == null) problems += "nationality" else out["nationality"] = code
    }
    if (f.number.isNotBlank()) {
        val number = cleanPassportNumber(f.number)
        if (number == null) problems += "passport_number" else out["passport_number"] = number
    }
    if (f.expiry.isNotBlank()) {
        val iso = isoDate(f.expiry)
        // Expiry must be strictly after today, so a passport that expires today is flagged.
        if (iso == null || iso <= todayIso) problems += "passport_expiry" else out["passport_expiry"] = iso
    }
    if (f.weight.isNotBlank()) {
        // A decimal comma is accepted: "72,5" parses as 72.5, then the 20..250 range applies.
        val kg = f.weight.trim().replace(',', '.').toDoubleOrNull()
        if (kg == null || kg < 20 || kg > 250) {
            problems += "weight_kg"
        } else {
            // A whole number drops its ".0", so 72.0 is stored as "72" while 72.5 stays "72.5".
            out["weight_kg"] = kg.toString().removeSuffix(".0")
        }
    }
    if (f.bags.isNotBlank()) {
        val bags = f.bags.trim().toIntOrNull()
        // Non-numbers and values outside 0..20 both flag the same key, so "-1" and "x" give the
        // same message.
        if (bags == null) problems += "bags" else if (bags !in 0..20) problems += "bags" else out["bags"] = bags.toString()
    }
    // One bad field blocks the whole save; valid values already collected in out are dropped with
    // it.
    if (problems.isNotEmpty()) return TravellerSave.Fix(problems, fixLine(problems))
    // With every field blank there is no field to flag, so the Fix carries an empty set and only
    // the message explains it.
    if (out.isEmpty()) return TravellerSave.Fix(emptySet(), "Add at least one detail first.")
    return TravellerSave.Ok(out)
}

/**
 * Turns a field key into the words used in fixLine's sentence; an unknown key falls back to itself
 * with underscores as spaces.
 */
private fun label(field: String): String = when (field) {
    "full_name" -> "name"
    "date_of_birth" -> "date of birth"
    "passport_number" -> "passport number"
    "passport_expiry" -> "passport expiry"
    "weight_kg" -> "weight"
    "bags" -> "bags"
    "nationality" -> "nationality"
    else -> field.replace('_', ' ')
}

/**
 * Needs a non-empty set, because names.last() throws on an empty list; travellerSave calls it only
 * when problems is non-empty. {"full_name","bags"} gives "Check the name and bags."; three keys
 * give "Check the name, nationality and bags."
 */
internal fun fixLine(fields: Set<String>): String {
    val names = fields.map(::label)
    val list = when (names.size) {
        1 -> names[0]
        else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
    }
    return "Check the $list."
}

internal fun travellerFormTitle(index: Int): String =
    if (index == 0) "Your details" else "Traveller ${index + 1}"

/** The reserved slot heights of the traveller form. */
object FormSlots {
    /**
     * Fixed slot heights keep the bar, message and action rows from moving as content changes;
     * FormBody and FormField apply them.
     */
    val bar = 56.dp
    val message = 44.dp
    val actions = 76.dp
    /** A field: its label, the gap and the 52dp input. */
    val field = 76.dp
}

/** "valid to DD/MM/YYYY" for an ISO date (YYYY-MM-DD); any other text is shown as it is. */
internal fun validTo(iso: String): String {
    // take(10) drops anything after the date part: "2031-05-20" gives "valid to 20/05/2031". Text
    // that does not split into three dash parts still gets the "valid to " prefix, so "soon" gives
    // "valid to soon".
    val p = iso.take(10).split("-")
    return "valid to " + if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else iso
}

/** Placeholder from what is already on file for the traveller, else a hint. */
internal fun fieldPlaceholder(field: String, v: TravellerView?): String = when (field) {
    "full_name" -> v?.maskedName ?: "As on the passport"
    "nationality" -> v?.nationality ?: "GBR"
    "passport_number" -> v?.passportMasked ?: "Passport number"
    "passport_expiry" -> v?.expiry?.let(::validTo) ?: "DD/MM/YYYY"
    "date_of_birth" -> if (v?.dobOnFile == true) "On file" else "DD/MM/YYYY"
    "weight_kg" -> if (v?.weightOnFile == true) "On file" else "kg"
    "bags" -> v?.bags?.toString() ?: "0"
    else -> ""
}

/**
 * Composes nothing until a form has been opened once; after that it draws the last form held in
 * last[0] while alpha fades to 0 on close.
 */
@Composable
internal fun TravellerFormOverlay(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val form = st.travellerForm
    val shown by animateFloatAsState(
        targetValue = if (form != null) 1f else 0f,
        animationSpec = motionTween(240, V.ease),
        label = "form-shown",
    )
    // Remember the last open form so the exit fade cannot flash empty or snap away.
    val last = remember { arrayOfNulls<TravellerFormState>(1) }
    // Refreshed on every composition with an open form, so the exit fade shows the latest edits
    // rather than the state at opening.
    if (form != null) last[0] = form
    // Returns early when no form is open and none has been held yet.
    val target = form ?: last[0] ?: return
    // Once the form is closed and fully faded, the overlay leaves composition completely.
    if (form == null && shown == 0f) return

    // Back only acts while a form is open, so it does nothing during the exit fade.
    BackHandler(enabled = form != null) { engine.closeTravellerForm() }

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = shown }
            .background(V.ink)
            .probe("traveller-form")
            // Taps must not reach the screen behind it.
            .scrimTaps(),
    ) {
        FormBody(engine, target, st, platform)
    }
}

@Composable
private fun FormBody(engine: RentafenEngine, f: TravellerFormState, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    // Looked up by index; null when travellers are not loaded or have no matching entry, and
    // placeholders then fall back to hints.
    val v = st.travellers?.list?.firstOrNull { it.index == f.index }
    // Gates the weight and bags row below; a missing travellers value counts as not needed.
    val weight = st.travellers?.weightsNeeded == true

    // imePadding keeps the layout above the keyboard; only the weighted scroll column shrinks.
    Column(Modifier.fillMaxSize().imePadding()) {
        // bar: close | title -- fixed height
        Row(
            Modifier
                .fillMaxWidth()
                .height(FormSlots.bar)
                .padding(horizontal = 6.dp)
                .probe("form-bar"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .testTag("rentafen-form-close")
                    .semantics { contentDescription = "Close" }
                    .clickable(enabled = !f.busy) { engine.closeTravellerForm() },
                contentAlignment = Alignment.Center,
            ) { CloseGlyph() }

            // Title takes the remaining space on a single line.
            BasicText(
                travellerFormTitle(f.index),
                modifier = Modifier.weight(1f).testTag("rentafen-form-title"),
                style = t.sans(16.sp, V.t1, FontWeight.Medium, lineHeight = 1.2f)
                    .copy(textAlign = TextAlign.Center),
                maxLines = 1,
            )
            // Same width as the close button, so the weighted title is centred on the full bar
            // width.
            Box(Modifier.size(44.dp)) // balance the close press target
        }

        // Form body -- takes everything between the bar and the message slot, so opening the
        // keyboard only squeezes the scroll area.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .probe("form-fields"),
        ) {
            // Each onChange caps the raw length before it reaches the engine: 120 for the name, 10
            // for dates, 3 for nationality, 24 for the passport, 6 for weight and 2 for bags.
            FormField("full_name", "Full name", f.name, { value ->
                engine.editTravellerForm { it.copy(name = value.take(120)) }
            }, f, v, KeyboardType.Text)

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                FormField("date_of_birth", "Date of birth", f.dob, { value ->
                    engine.editTravellerForm { it.copy(dob = value.take(10)) }
                }, f, v, KeyboardType.Number, Modifier.weight(1f))
                FormField("nationality", "Nationality", f.nationality, { value ->
                    engine.editTravellerForm { it.copy(nationality = value.take(3).uppercase()) }
                }, f, v, KeyboardType.Text, Modifier.weight(1f))
            }

            FormField("passport_number", "Passport number", f.number, { value ->
                engine.editTravellerForm { it.copy(number = value.take(24)) }
            }, f, v, KeyboardType.Ascii)
            FormField("passport_expiry", "Passport expiry", f.expiry, { value ->
                engine.editTravellerForm { it.copy(expiry = value.take(10)) }
            }, f, v, KeyboardType.Number)

            // Weight and bags are dimmed and disabled unless weights are needed.
            Row(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer { alpha = if (weight) 1f else 0.4f },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabling does not clear a value; travellerSave still validates a non-blank
                // weight or bags whether or not weights are needed.
                FormField("weight_kg", "Weight (kg)", f.weight, { value ->
                    engine.editTravellerForm { it.copy(weight = value.take(6)) }
                }, f, v, KeyboardType.Decimal, Modifier.weight(1f), enabled = weight)
                FormField("bags", "Bags", f.bags, { value ->
                    engine.editTravellerForm { it.copy(bags = value.take(2)) }
                }, f, v, KeyboardType.Number, Modifier.weight(1f), enabled = weight)
            }
        }

        // message -- held slot
        Box(
            Modifier.fillMaxWidth().height(FormSlots.message).padding(horizontal = 20.dp).probe("form-message"),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The form's notice leads; otherwise a name hint or the storage line.
            val line = when {
                // A form notice always wins over the two default lines and is drawn in the
                // stronger colour below.
                f.notice != null -> f.notice
                // Only the first traveller whose on-file view is missing or incomplete can get the
                // name hint, and only when leadName is present.
                f.index == 0 && v?.complete != true ->
                    if (st.travellers?.leadName != null) {
                        "Your name comes from your account. Check it matches your passport."
                    } else {
                        "Stored encrypted. Shared only with the operator and border control, for booked trips."
                    }
                else -> "Stored encrypted. Shared only with the operator and border control, for booked trips."
            }
            BasicText(
                line,
                modifier = Modifier.a11yLive().testTag("rentafen-form-message"),
                style = t.sans(12.5.sp, if (f.notice != null) V.t1 else V.t3, lineHeight = 1.35f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // actions -- fixed height
        Row(
            Modifier.fillMaxWidth().height(FormSlots.actions).padding(horizontal = 16.dp).probe("form-actions"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Scanning needs the form idle, platform scan support and canAddInApp to be exactly
            // true; a null travellers value disables it.
            val scanEnabled = !f.busy && platform.canScanDocument && st.travellers?.canAddInApp == true
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                WidePill("Scan the photo page", emphasis = false, enabled = scanEnabled) {
                    // With no camera object, scanFromForm still runs and receives
                    // CameraAccess.NONE.
                    val access = platform.camera?.access() ?: CameraAccess.NONE
                    engine.scanFromForm(access)
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Save stays disabled until the form has been touched, and while busy it shows
                // "Saving…" instead.
                WidePill(if (f.busy) "Saving…" else "Save", emphasis = true, enabled = !f.busy && f.touched) {
                    engine.saveTravellerFormAsync()
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Fixed at FormSlots.field high, so a flagged field does not change the layout; the border colour
 * is its only error mark.
 */
@Composable
private fun FormField(
    field: String,
    label: String,
    value: String,
    onChange: (String) -> Unit,
    f: TravellerFormState,
    v: TravellerView?,
    keyboard: KeyboardType,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val t = LocalVType.current
    // Matched by key name, so the key passed here must equal the one travellerSave reports, such
    // as "passport_expiry".
    val bad = f.problems.contains(field)
    Column(modifier.height(FormSlots.field)) {
        FieldLabel(label)
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .probe("form-field-${tagSlug(label)}")
                .clip(RoundedCornerShape(V.rPill))
                .background(V.s2)
                .border(1.dp, if (bad) V.t1 else V.line2, RoundedCornerShape(V.rPill))
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // BasicTextField has no placeholder of its own, so hint text is drawn underneath
                // it only while the value is empty.
                if (value.isEmpty()) {
                    BasicText(
                        fieldPlaceholder(field, v),
                        style = t.sans(15.sp, V.t3),
                        maxLines = 1,
                    )
                }
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("rentafen-form-${tagSlug(label)}")
                        .semantics { contentDescription = label },
                    enabled = enabled && !f.busy,
                    textStyle = t.sans(15.sp, V.t1),
                    keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ImeAction.Next),
                    singleLine = true,
                    cursorBrush = SolidColor(V.voice),
                )
            }
        }
    }
}
