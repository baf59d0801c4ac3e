package ai.rentafen.app

/** One block of a rendered reply: a paragraph of lines or a bullet list. */
sealed interface ReplyBlock {
    /**
     * Each inner list is one line of the paragraph.
     */
    data class Paragraph(val lines: List<List<Run>>) : ReplyBlock
    /**
     * Each inner list is one bullet item.
     */
    data class Bullets(val items: List<List<Run>>) : ReplyBlock
}
