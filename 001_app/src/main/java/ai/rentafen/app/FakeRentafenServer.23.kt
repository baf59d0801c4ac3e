/*
 * Supplies fixed data for a fake server: refund state names, change kinds, e-signature ids and
 * texts, code-drawn placeholder photos, and an operator-answer card. fakePhoto draws a 640x400
 * scene per key, encodes it as PNG and caches the bytes by key. fakeOperatorAnswer reads the
 * server's operatorAnswer, picks an AnswerCard of display strings for it, and serialises that card
 * with a three-step progress list and price fields chosen by the same key.
 */
package ai.rentafen.app

import java.awt.Color
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import javax.imageio.ImageIO

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Ten refund state names under three prefixes (card, bank, btc); only the btc group has a
 * btc_address step before its received step.
 */
val FAKE_REFUND_STATES = setOf(
    "card_pending", "card_sent", "card_arrived",
    "bank_pending", "bank_sent", "bank_arrived",
    "btc_address", "btc_received", "btc_sent", "btc_arrived"
)

private const val CANCEL_HOLD = "The Northwind team is looking after this trip personally and will be in touch."

private const val ASKED_LINE = "With the operator. Operators usually answer within a few working hours, and we will tell you here."

// Placeholder photo per key, drawn in code and cached.
private val fakePhotos = ConcurrentHashMap<String, ByteArray>()

/**
 * The lambda runs only when the key is absent, and later calls return the same cached array
 * instance, so callers should treat the bytes as read-only.
 */
fun fakePhoto(key: String): ByteArray = fakePhotos.getOrPut(key) {
    val w = 640; val h = 400
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    fun c(rgb: Int) = Color(rgb)
    // Fills rows 0 up to toY with a vertical gradient from top to bottom colour; the default case
    // passes h, so sky covers the whole image.
    fun sky(top: Int, bottom: Int, toY: Int) {
        g.paint = GradientPaint(0f, 0f, c(top), 0f, toY.toFloat(), c(bottom))
        g.fillRect(0, 0, w, toY)
    }
    // Keys other than the three named get the plain sky, but are still cached under their own key,
    // so each distinct key adds one map entry.
    when (key) {
        "NCE" -> { // Nice - sun over the sea
            // The sun spans y 170 to 260 and is drawn before the sea, so the sea, painted from y
            // 230, hides its lower 30 pixels and leaves it sitting on the horizon.
            sky(0x1E3A6E, 0xF2A65A, 230)
            g.color = c(0xFFD27A); g.fillOval(420, 170, 90, 90)
            g.paint = GradientPaint(0f, 230f, c(0x1F6F8B), 0f, h.toFloat(), c(0x0B2E40))
            g.fillRect(0, 230, w, h - 230)
            g.color = c(0x2B2B33)
            // Dark headland triangle from x 0 to 260 with its peak at (120, 175); the fourth point
            // repeats the first.
            g.fillPolygon(intArrayOf(0, 120, 260, 0), intArrayOf(230, 175, 230, 230), 4)
        }
        "GVA" -> { // Geneva - mountains over the lake
            sky(0x9CC4E4, 0xE8F1F8, 260)
            g.color = c(0xF7F9FB)
            // Snow outline with peaks at (140, 120) and (380, 90); its base sits on the lake line
            // at y 260.
            g.fillPolygon(intArrayOf(0, 140, 260, 380, 520, 640, 640, 0), intArrayOf(260, 120, 210, 90, 200, 140, 260, 260), 8)
            g.color = c(0x6E8496)
            // Grey faces are drawn over the snow on the left side of each of the two peaks.
            g.fillPolygon(intArrayOf(0, 140, 200, 60), intArrayOf(260, 120, 200, 260), 4)
            g.fillPolygon(intArrayOf(330, 380, 460, 400), intArrayOf(260, 90, 260, 260), 4)
            g.paint = GradientPaint(0f, 260f, c(0x3C7FA8), 0f, h.toFloat(), c(0x1D4C6B))
            g.fillRect(0, 260, w, h - 260)
        }
        "TAIL" -> { // Tail - a jet over the runway
            sky(0x5F7F9F, 0xC9D3DD, 250)
            g.color = c(0x4A4D52); g.fillRect(0, 250, w, h - 250)
            g.color = c(0xEDEFF2)
            // An arc of 46 on a 46-pixel-high body makes both ends fully round.
            g.fillRoundRect(140, 190, 360, 46, 46, 46)
            g.fillPolygon(intArrayOf(440, 500, 520, 470), intArrayOf(196, 120, 120, 200), 4)
            // The wing reaches down to y 290, so it overlaps the runway that starts at y 250.
            g.fillPolygon(intArrayOf(260, 360, 390, 300), intArrayOf(215, 215, 290, 290), 4)
        }
        else -> { // default - sky only
            sky(0x44546A, 0xA9B4C2, h)
        }
    }
    // The Graphics is released before encoding; the pixels stay in img.
    g.dispose()
    ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

// Lower-case hex SHA-256 of the bytes.
fun fakeSha256(b: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

// The operator's answer card for the current operatorAnswer, or null when there is none.
fun FakeRentafenServer.fakeOperatorAnswer(): JsonObject? {
    // A null operatorAnswer means no card at all; callers get null rather than an empty object.
    val key = operatorAnswer ?: return null
    val ac = "Citation XLS+"
    val date = FakeDay.dowShort(FakeDay.DEP)
    val tell = "Nothing changes unless you tell us here that you accept."
    // Any key other than the four named, "asked" included, gets the checking card; confirmed and
    // asked cards carry no turn text.
    val card = when (key) {
        "confirmed" -> AnswerCard(
            header = "Available · $ac",
            eyebrow = "Confirmed",
            title = "Your aircraft is available",
            body = "The operator confirmed the $ac for $date at \u00A318,400 all in. Your deposit comes next.",
            turn = null,
        )
        "conditions_changed" -> AnswerCard(
            header = "Conditions changed · $ac",
            eyebrow = "The operator came back",
            title = "Available, with one change",
            body = "The operator can fly for $date, but departs at 11:30 instead of 10:00. Price unchanged, \u00A318,400 all in. The operator's reason: a slot at Nice. $tell",
            turn = "Over to you: tell us if you accept the change",
        )
        "not_available" -> AnswerCard(
            header = "Not available · pick another",
            eyebrow = "The operator came back",
            title = "The $ac is no longer available",
            body = "The operator cannot fly the $ac for $date. Your other options are still here. Tell us here which one you would like next.",
            turn = "Over to you: tell us which option you would like next",
        )
        "price_changed" -> AnswerCard(
            header = "Price changed · $ac",
            eyebrow = "The operator came back",
            title = "The price has changed",
            body = "The $ac is available, but the operator now quotes \u00A319,250 all in (was \u00A318,400). The operator's reason: the crew must position from Geneva. $tell",
            turn = "Over to you: tell us if you accept the change",
        )
        else -> AnswerCard( // asked
            header = "Checking availability · $ac",
            eyebrow = "Checking availability",
            title = "We have asked the operator",
            body = "$ac, \u00A318,400 all in, $date. They confirm the aircraft, crew and price, usually within a few hours. Nothing is booked yet.",
            turn = null,
        )
    }
    return buildJsonObject {
        put("key", key)
        put("header", card.header)
        put("eyebrow", card.eyebrow)
        put("title", card.title)
        put("body", card.body)
        // Steps before `done` are finished; the step at `done` is the current one.
        putJsonArray("steps") {
            val labels = listOf("Asked the operator", "Operator confirms aircraft, crew and price", "You pay the deposit")
            // With confirmed, done is 2: the first two steps are finished and "You pay the
            // deposit" is current; every other key gives done 1, making the operator-confirms step
            // current.
            val done = if (key == "confirmed") 2 else 1
            labels.forEachIndexed { i, label ->
                add(buildJsonObject { put("text", label); put("done", i < done); put("now", i == done) })
            }
        }
        put("asked_at_text", "Asked 14:02")
        put("option_id", "0a7e0000-0000-4000-8000-00000000000a")
        put("option_letter", "A")
        put("aircraft", ac)
        // price_changed gives was 18,400 and now 19,250; conditions_changed gives 18,400 for both;
        // every other key leaves both null.
        put("was_price_text", if (key == "price_changed" || key == "conditions_changed") "\u00A318,400" else null)
        put("now_price_text", if (key == "price_changed") "\u00A319,250" else if (key == "conditions_changed") "\u00A318,400" else null)
        // Accept and go-back are always off here, with null labels.
        put("can_accept", false)
        put("accept_label", null as String?)
        put("can_go_back", false)
        put("back_label", null as String?)
        // True for exactly the three keys whose card has turn text, so client_turn and turn_text
        // agree.
        put("client_turn", key in setOf("price_changed", "conditions_changed", "not_available"))
        put("turn_text", card.turn)
    }
}

/**
 * Display strings for one answer card; turn is null when the client has nothing to do.
 */
private data class AnswerCard(val header: String, val eyebrow: String, val title: String, val body: String, val turn: String?)

/**
 * Fixed ids for the fake e-signature record and its signing key.
 */
const val FAKE_ESIGN_ID = "5e5e5e5e-0000-4000-8000-00000000e51e"

const val FAKE_ESIGN_KEY_ID = "6f1d6a52-3b1e-4c5e-9a0b-1f2e3d4c5b6a"

const val FAKE_CONSENT_TEXT = "I have read the whole agreement. I agree to sign it electronically. I intend my typed name and the signature I draw here, made on this phone after its own unlock check, to be my signature on this agreement. I understand I can ask for a paper copy to sign instead."

const val FAKE_ESIGN_TELL = "Thank you. We have emailed you a copy. We check it with the operator before we confirm anything."

/**
 * The kinds of change request accepted; a caller can check a requested kind against this set.
 */
val FAKE_CHANGE_KINDS = setOf("time", "passengers", "date", "other")

private const val CHANGE_SENT_LINE = "The team has your request. We will ask the operator and come back with yes or no, and any price difference. Your trip stays as it is until you agree."
