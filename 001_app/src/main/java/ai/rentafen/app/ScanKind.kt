/*
 * Per-kind scan settings: a title, guidance text and the frame's aspect ratio.
 */
package ai.rentafen.app

enum class ScanKind(val title: String, val instruction: String, val aspect: Float) {
    PASSPORT("Scan passport", "Fit the photo page inside the frame, in good light", 1.4204545f),
    DOCUMENT("Scan document", "Fit the whole page inside the frame, in good light", 0.7070707f);
}
