package ai.rentafen.app

import net.seq1.kit.ui.E2eReadOnly
import net.seq1.kit.ui.Kit

/**
 * Build-local accessibility harness policy. Every entry point is gated on an installed Kit
 * running a debug host.
 */
object RentafenE2e {
    /** The tools a read-only run may call. */
    val READ_TOOLS =
        setOf(
            "app_redeem_handoff_link",
            "app_session_state",
            "get_trip_status_timeline",
            "get_trip_messages",
            "list_my_documents",
            "get_document_link",
            "get_my_trips",
            "get_trip_summary",
            "get_trip_status_line",
            "get_my_preferences",
            "get_post_trip",
            "app_help_sheet",
            "get_trip_edit_sheet",
            "get_trip_options",
            "compare_options",
            "app_confirm_sheet",
            "app_operator_questions",
            "app_operator_payment_screen",
            "app_payments_screen",
            "app_fee_screen",
            "app_cancel_screen",
            "get_trip_passengers",
            "get_my_profile",
            "get_document_pdf",
            "app_share_sheet",
            "get_signing_route",
            "app_esign_state",
            "app_options_signal",
            "app_refund_status",
            "app_change_request_status",
        )

    /**
     * Rebuilt on every read: each read tool maps to its tool path, e.g. "get_my_trips" becomes
     * "/api/v1/agent/tools/get_my_trips", plus the rollout path.
     */
    val allowedPaths: Set<String>
        get() = READ_TOOLS.map { "/api/v1/agent/tools/$it" }.toSet() + "/api/v1/agent/rollout"

    /** A canary run: writes are allowed, unlike a read-only [E2eReadOnly] run. */
    @Volatile
    var canaryLive: Boolean = false
        private set

    fun install() {
        if (!Kit.installed || !Kit.host.debug) return
        E2eReadOnly.configure(allowedPaths)
        E2eReadOnly.load()
    }

    /** A null [readOnly] leaves the current read-only state alone. [canary] selects the
     * canary mode instead: writes allowed. */
    fun configureRun(readOnly: Boolean?, canary: Boolean) {
        if (!Kit.installed || !Kit.host.debug) return
        E2eReadOnly.configure(allowedPaths)
        // Assigned on every configured call, so a later non-canary call clears an earlier canary.
        canaryLive = canary
        if (canary) {
            // Canary wins over any read-only setting.
            E2eReadOnly.set(false)
            Kit.host.log("SEQ1-E2E", "canary-live: writes allowed (x-rentafen-e2e header on every call)")
            return
        }
        // A null readOnly keeps the read-only state, though canaryLive was still reset above.
        if (readOnly != null) {
            E2eReadOnly.set(readOnly)
            Kit.host.log("SEQ1-E2E", if (readOnly) "read-only on" else "read-only off")
        }
    }

    /**
     * True when a system-browser link must be WITHHELD: the run is read-only, or it is a
     * canary run.
     */
    fun withholdLink(url: String): Boolean {
        // Outside a debug Kit host, or when neither read-only nor canary, no link is ever
        // withheld.
        if (
            !Kit.installed ||
            !Kit.host.debug ||
            (!E2eReadOnly.enabled && !canaryLive)
        ) {
            return false
        }
        // Log only the host, never the path.
        Kit.host.log("SEQ1-E2E", "link withheld (e2e run): host=${url.substringAfter("://").substringBefore("/").take(60)}")
        return true
    }

    /**
     * Ignores canaryLive, so a canary run reports false here while withholdLink still returns
     * true.
     */
    val enabled: Boolean
        get() = Kit.installed && Kit.host.debug && E2eReadOnly.enabled

    /** True for any automation-capable build: Kit installed with a debug host. */
    val active: Boolean
        get() = Kit.installed && Kit.host.debug
}
