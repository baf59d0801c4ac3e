@file:JvmName("DictationKt")

package ai.rentafen.app

/**
 * Append a transcription to the draft, separated from its trimmed end by a
 * single space. A blank draft takes the text as it came back.
 *
 * Returns the full new value to write into the field.
 */
fun appendDictation(draft: String, text: String): String =
    if (draft.isBlank()) text else draft.trimEnd() + " " + text
