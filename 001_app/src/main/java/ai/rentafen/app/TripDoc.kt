/*
 * Holds one trip document's kind, status, availability and upload details.
 */
package ai.rentafen.app

data class TripDoc(val kind: String, val status: String?, val available: Boolean, val onFile: Boolean?, val uploaded: String?)
