/*
 * Holds the mutable state of an HTTP backend in volatile fields and concurrent collections, and
 * turns that state into JSON bodies for the trip, the second trip and the secure-your-flight
 * screen. Request handling reads the Authorization and x-rentafen-device headers, checks them
 * against the token-to-device map in authed, and sends results through reply, which writes a JSON
 * body with its exact byte length. The screen builders read the shared fields at call time, so any
 * code that changes a field such as signingRoute or portalState alters the next response built.
 */
package ai.rentafen.app

import androidx.compose.runtime.internal.StabilityInferred
import com.sun.net.httpserver.HttpExchange
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

@StabilityInferred(parameters = 0)
class FakeRentafenServer : AutoCloseable {
    private val tripId = "vlu_trp_llx_20260614"
    private val newTripId = "vlu_trp_nce_20260618"

    /**
     * Only the value destination picks the destination hero photo in getTrip; every other value
     * falls back to the default photo.
     */
    @Volatile private var heroSource = "default"

    @Volatile private var landed = false

    /**
     * Any non-null stage makes getTrip include the journey block, as does landed being true or
     * agreementState being non-null.
     */
    @Volatile private var journeyStage: String? = null

    /** Stage of the second trip's journey; null leaves the journey block out. */
    @Volatile
    var secondTripStage: String? = null

    // ---------- Secure your flight ----------

    @Volatile
    var secureState: String? = null

    @Volatile
    var secureHold = false

    /** Signing route, e.g. operator_portal or wet_ink_scan. */
    @Volatile
    var signingRoute: String? = null

    @Volatile
    var esignKey: PublicKey? = null

    @Volatile var esignStatus = "not_started"

    /**
     * Each add is synchronized, so handler threads can append concurrently; iterating over the
     * list still needs a synchronized block on the list itself.
     */
    val esignEvents = java.util.Collections.synchronizedList(mutableListOf<String>())

    @Volatile
    var esignBegins = 0

    @Volatile
    var esignSealUnavailable = false

    @Volatile
    var esignSignedName: String? = null

    @Volatile
    var esignPngBytes = 0

    @Volatile
    var esignAppVersion: String? = null

    // ---------- Flight portal ----------

    @Volatile
    var portalState = "portal_pending"

    @Volatile
    var portalPaperAllowed = false

    @Volatile
    var portalClaims = 0

    @Volatile
    var paperChoices = 0

    @Volatile
    var portalUrl: String? = null

    @Volatile
    var agreementState: String? = null

    @Volatile
    var agreementFeeDue = false

    @Volatile
    var signingLinksMinted = 0

    /** Session tokens that must step up before continuing. */
    private val staleSessions: java.util.concurrent.ConcurrentHashMap.KeySetView<String, Boolean> =
        java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    @Volatile
    var signedCopyFiles = 0

    @Volatile
    var signedCopyCheckFail: String? = null

    @Volatile
    var signedCopyRescans = 0

    @Volatile
    var signedCopyBytesSeen = 0

    /**
     * Encodes to bytes before sending headers so the declared length counts bytes, not characters:
     * a body holding Côte or the pound sign is longer in UTF-8 than its string length.
     * Content-Type must be added before sendResponseHeaders, and use closes the body, which
     * finishes the exchange.
     */
    private fun reply(
        ex: HttpExchange,
        code: Int,
        o: JsonObject,
    ) {
        val b = o.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    /**
     * authed accepts a request only when its token maps to exactly the device named in the
     * request's device header.
     */
    private val sessions = ConcurrentHashMap<String, String>() // token -> device

    /**
     * Unlike authed, a missing Authorization header yields an empty string instead of a rejection,
     * so callers must still check authentication separately.
     */
    private fun tok(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()

    /** Step-up status for a session token: required while the token is stale. */
    private fun stepUpJson(t: String) =
        buildJsonObject {
            // required is true only while the token is in staleSessions; threshold_hours is the
            // same for every session.
            put("required", t in staleSessions)
            put("threshold_hours", 24)
        }

    private fun authed(ex: HttpExchange): Boolean {
        // This returns false when either the Authorization or the x-rentafen-device header is
        // missing. An unknown token looks up null, which never equals a header value. A token
        // registered to another device also fails.
        val t = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return false
        val dev = ex.requestHeaders.getFirst("x-rentafen-device") ?: return false
        return sessions[t] == dev
    }

    private fun getTrip() =
        buildJsonObject {
            if (heroSource == "destination") {
                putJsonObject("hero_photo") { getTripHeroPhotoDestination(this) }
            } else {
                putJsonObject("hero_photo") { getTripHeroPhotoDefault(this) }
            }
            put("trip_id", tripId)
            put("origin", "LTN")
            put("origin_name", "London Luton")
            put("destination", "NCE")
            put("destination_name", "Nice Côte d'Azur Airport")
            put("departure_date", FakeDay.iso(FakeDay.DEP))
            put("return_date", FakeDay.iso(FakeDay.RET))
            put("passengers", 4)
            put("trip_type", "round_trip")
            put("aircraft_category", "midsize_jet")
            put("status", "booked")
            // Example: with landed false and journeyStage null but agreementState set, the journey
            // block is still added.
            if (landed || journeyStage != null || agreementState != null) {
                putJsonObject("journey") { getTripJourney(this) }
            }
        }

    private fun secureStep(
        key: String,
        label: String,
        sub: String,
        state: String,
        meta: String,
    ) = buildJsonObject {
        put("key", key)
        put("label", label)
        put("sub", sub)
        put("state", state)
        put("meta", meta)
    }

    /**
     * action is always emitted, as an explicit JSON null when absent, while method and platform
     * are left out of the object entirely when null.
     */
    private fun secureButton(
        label: String,
        action: String?,
        kind: String,
        method: String? = null,
        platform: String? = null,
    ) = buildJsonObject {
        put("label", label)
        if (action == null) put("action", JsonNull) else put("action", action)
        put("kind", kind)
        if (method != null) put("method", method)
        if (platform != null) put("platform", platform)
    }

    /** Picks the panel key shown for a secure-your-flight state, given the signing route and portal state. */
    private fun fakePanelKey(st: String): String =
        when {
            // Cases are checked in order and the first match wins. Example: ready_to_sign on
            // operator_portal with portalState portal_pending matches no case, so ready_to_sign is
            // returned unchanged.
            st == "ready_to_sign" && signingRoute == "operator_portal" && portalState == "portal_open" -> "portal_open"
            st == "being_checked" && signingRoute == "operator_portal" && portalState != "portal_open" -> "portal_after"
            st == "ready_to_sign" && signingRoute == "wet_ink_scan" -> "paper"
            else -> st
        }

    /** Builds the secure-your-flight screen for the given state. */
    internal fun fakeSecure(st: String) =
        buildJsonObject {
            // Every state except fee_due counts as paid, so preparing or being_checked shows the
            // deposit step as done.
            val paid = st != "fee_due"
            put("v", 1)
            put("screen", "secure_your_flight")
            put("title", "Secure your flight")
            put("state", st)
            putJsonObject("hold") { fakeSecureHold(this) }
            val fee =
                if (paid) {
                    secureStep("pay_fee", "Pay your deposit", "This releases your contract.", "done", "Paid " + FakeDay.dm(0))
                } else {
                    secureStep("pay_fee", "Pay your deposit", "This releases your contract.", "current", "\u00A31,284")
                }
            // For being_checked the label depends on the route: any route other than
            // operator_portal, null included, gives Being checked; on the portal, portal_confirmed
            // gives Operator confirmed and any other portal state gives With the operator.
            val signMeta = when (st) {
                "preparing" -> "Preparing"
                "being_checked" -> when {
                    signingRoute != "operator_portal" -> "Being checked"
                    portalState == "portal_confirmed" -> "Operator confirmed"
                    else -> "With the operator"
                }
                "ready_to_sign" -> "Ready to sign"
                else -> ""
            }
            putJsonArray("steps") { fakeSecureSteps(fee, this, paid, signMeta) }
            putJsonObject("breakdown") { fakeSecureBreakdown(this) }
            // The operator object appears only once paid, and the checking panel only in fee_due;
            // otherwise both keys stay present as JSON null.
            if (paid) putJsonObject("operator") { fakeSecureOperator(this) } else put("operator", JsonNull)
            putJsonObject("operator_slot") { fakeSecureOperatorSlot(this) }
            putJsonObject("panel") { fakeSecurePanel(st, this) }
            if (st == "fee_due") putJsonObject("checking_panel") { fakeSecureCheckingPanel(this) } else put("checking_panel", JsonNull)
            putJsonObject("funnel") { fakeSecureFunnel(paid, this) }
            put("marker", "SECURE-YOUR-FLIGHT-SERVER-BLOCK-2026-11-16")
        }

    /**
     * Unlike getTrip, this has no return date and no hero-source switch, so its photo and fields
     * do not depend on heroSource, landed or agreementState.
     */
    private fun getNewTrip() =
        buildJsonObject {
            put("trip_id", newTripId)
            put("origin", "LTN")
            put("origin_name", "London Luton")
            put("destination", "GVA")
            put("destination_name", "Geneva Airport")
            put("departure_date", "2026-12-04")
            put("passengers", 2)
            put("trip_type", "one_way")
            putJsonObject("hero_photo") { getNewTripHeroPhoto(this) }
            put("aircraft_category", "light_jet")
            put("status", "enquiry")
            secondTripStage?.let { s -> putJsonObject("journey") { getNewTripJourney(s, this) } }
        }

}
