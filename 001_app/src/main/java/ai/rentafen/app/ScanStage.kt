/*
 * The stages a scan flow moves through, one at a time.
 */
package ai.rentafen.app

enum class ScanStage { CAPTURE, REVIEW, UPLOADING, DENIED, NO_CAMERA }
