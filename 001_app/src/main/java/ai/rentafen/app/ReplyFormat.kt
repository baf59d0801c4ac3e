/*
 * Turns raw reply text, which may be a partial streamed reply, into plain presentation text and
 * then into blocks a renderer can draw. normaliseReply unifies line endings and strips the listed
 * code points. While streaming, it also cuts an unfinished trailing link or URL. It then sorts
 * each line into a Line value with inline rewriting and groups the results into
 * blank-line-separated blocks. parseReply re-splits that output and turns each block into a bullet
 * list or a paragraph of TEXT, BOLD and LINK runs. The streaming flag runs through every stage, so
 * markers and brackets that later text may still complete are kept or withheld instead of
 * repaired.
 */
package ai.rentafen.app

import java.util.Locale

/**
 * Reply sanitiser + block parser.
 *
 * Everything is a pure String -> String (or -> Runs) function.
 */
internal const val REPLY_FORMAT_VERSION = 4

// ---- link policy -----------------------------------------------------
// https only; host is app.example or an app.example subdomain. Userinfo and
// lookalike hosts (app.example.other.example) are refused; a port is ignored.
fun allowedLink(url: String): Boolean {
  if (!url.startsWith("https://")) return false
  val rest = url.substring(8)
  val authority = rest.split('/', '?', '#')[0]
  if ('@' in authority) return false
  // The port is cut off before comparing. The suffix test includes the leading dot, so a host that
  // merely ends in the same letters without a dot is refused.
  val host = authority.split(':')[0].lowercase()
  return host == "app.example" || host.endsWith(".app.example")
}

// ---- invisible / emoji stripping (emoji, keycap, variation selectors,
// zero-width characters and BOM) -------------------------------------------
private fun invisible(cp: Int): Boolean = when (cp) {
  // The explicit values and the ranges below are the whole set. Nothing here is classified by
  // Unicode property, so a code point outside them is kept.
  0xA9, 0xAE,
  0x203C, 0x2049, 0x2060, 0x20E3, 0x2122, 0x2139,
  0x2328, 0x2388, 0x23CF, 0x24C2, 0x25B6, 0x25C0,
  0x2934, 0x2935, 0x2B50, 0x2B55, 0x3030, 0x303D, 0x3297, 0x3299,
  0xFE0E, 0xFE0F, 0xFEFF,
  0x1F12F, 0x1F17E, 0x1F17F, 0x1F18E, 0x1F21A, 0x1F22F,
  -> true
  else -> (cp in 0x2194..0x2199)
    || (cp in 0x21A9..0x21AA)
    || (cp in 0x231A..0x231B)
    || (cp in 0x23E9..0x23F3)
    || (cp in 0x23F8..0x23FA)
    || (cp in 0x25AA..0x25AB)
    || (cp in 0x25FB..0x25FE)
    || (cp in 0x2600..0x2605)
    || (cp in 0x2607..0x2612)
    || (cp in 0x2614..0x2685)
    || (cp in 0x2690..0x2705)
    || (cp in 0x2708..0x2712)
    || cp == 0x2714 || cp == 0x2716 || cp == 0x271D || cp == 0x2721 || cp == 0x2728
    || (cp in 0x2733..0x2734)
    || cp == 0x2744 || cp == 0x2747 || cp == 0x274C || cp == 0x274E
    || (cp in 0x2753..0x2755)
    || cp == 0x2757
    || (cp in 0x2763..0x2767)
    || (cp in 0x2795..0x2797)
    || cp == 0x27A1 || cp == 0x27B0 || cp == 0x27BF
    || (cp in 0x2B05..0x2B07)
    || (cp in 0x2B1B..0x2B1C)
    || (cp in 0x200B..0x200D)
    || (cp in 0x1F000..0x1F0FF)
    || (cp in 0x1F10D..0x1F10F)
    || (cp in 0x1F16C..0x1F171)
    || (cp in 0x1F191..0x1F19A)
    || (cp in 0x1F1AD..0x1F1FF)
    || (cp in 0x1F201..0x1F20F)
    || (cp in 0x1F232..0x1F23A)
    || (cp in 0x1F23C..0x1F23F)
    || (cp in 0x1F249..0x1F53D)
    || (cp in 0x1F546..0x1F64F)
    || (cp in 0x1F680..0x1F6FF)
    || (cp in 0x1F774..0x1F77F)
    || (cp in 0x1F7D5..0x1F7FF)
    || (cp in 0x1F80C..0x1F80F)
    || (cp in 0x1F848..0x1F84F)
    || (cp in 0x1F85A..0x1F85F)
    || (cp in 0x1F888..0x1F88F)
    || (cp in 0x1F8AE..0x1F8FF)
    || (cp in 0x1F90C..0x1F93A)
    || (cp in 0x1F93C..0x1F945)
    || (cp in 0x1F947..0x1FAFF)
    || (cp in 0x1FC00..0x1FFFD)
}

// Single pass: drop invisible code points (and ZWJ) without disturbing any
// surrogate pair that is not itself an invisible code point.
private fun stripInvisible(s: String): String {
  val sb = StringBuilder(s.length)
  var i = 0
  while (i < s.length) {
    val c = s[i]
    val cp = when {
      c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() ->
        0x10000 + ((c.code - 0xD800) shl 10) + (s[i + 1].code - 0xDC00)
      else -> c.code
    }
    // A step of 2 happens only when a pair was combined, so both halves are copied or dropped
    // together and a pair is never split.
    val step = if (cp > 0xFFFF) 2 else 1
    if (!invisible(cp)) sb.appendRange(s, i, i + step)
    i += step
  }
  return sb.toString()
}

// ---- block model -----------------------------------------------------
internal sealed class Line {
  /**
   * Para and Item hold text that has already been through inline. Blank only marks where a block
   * ends.
   */
  data class Para(val t: String) : Line()
  data class Item(val t: String) : Line()
  object Blank : Line()
}

// ---- inline rules (order matters) ------------------------------------
private val STREAM_TAIL_LINK = Regex("!?\\[[^\\]\\n]*(?:\\]\\([^)\\s]*)?\\z")
/**
 * Group 1 keeps the separator before a trailing bare URL, so cutting the URL leaves the preceding
 * space or line start intact.
 */
private val STREAM_TAIL_URL = Regex("(^|\\s)(https?://\\S*)\\z")
/**
 * Three or more of the same -, * or _ with optional spaces between, e.g. "- - -".
 */
private val HR = Regex("^(?:(?:-\\s*){3,}|(?:\\*\\s*){3,}|(?:_\\s*){3,})\\z")
/**
 * Every cell needs at least two dashes, with optional alignment colons, e.g. "|:--|--:|".
 */
private val TABLE_SEP = Regex("^\\|?\\s*:?-{2,}:?\\s*(?:\\|\\s*:?-{2,}:?\\s*)*\\|?\\z")
/**
 * Group 1 is null for a bare "###", so such a line produces nothing.
 */
private val HEADING = Regex("^#{1,6}(?:\\s+(.*))?\\z")
private val QUOTE = Regex("^(?:>\\s?)+")
/**
 * Numbered items allow at most three digits, so "1234. text" stays a paragraph.
 */
private val LIST = Regex("^(?:[-*+•–]|[0-9]{1,3}[.)])(?:\\s+(.*))?\\z")
private val IMAGE = Regex("!\\[[^\\]\\n]*\\]\\([^)\\n]*\\)")
private val LINK = Regex("\\[([^\\]\\n]+)\\]\\(([^)\\s]+)\\)")
private val LINK_TAIL = Regex("\\[([^\\]\\n]*)\\]\\([^)\\s]*\\z") // link cut off at the end of the text
private val AUTOLINK = Regex("<(https?://[^>\\s]+)>")
private val URL_RE = Regex("https?://[^\\s<>()\\[\\]]+")
private val UNDER_BOLD = Regex("__([^_\\n]+?)__")
/**
 * Underscores are removed only when flanked by a start, space or "(" before and an end, space or
 * closing punctuation after, so snake_case words are left untouched.
 */
private val UNDER_ITALIC = Regex("(^|[\\s(])_([^_\\n]+?)_(\\z|[\\s).,;:!?])")
/**
 * The code must not follow a letter: "USD 5" becomes "$5", while "XUSD5" is left unchanged.
 */
private val CODE_PRICE = Regex("(^|[^A-Za-z])(GBP|EUR|USD)\\s?([0-9])")
private val SYMBOL_SPACE = Regex("([£€$])\\s+([0-9])")
private val UNGROUPED = Regex("([£€$])([0-9]{4,})")
/**
 * "£12.00." becomes "£12." and group 2 keeps the following character.
 */
private val ZERO_PENCE = Regex("([£€$][0-9][0-9,]*)\\.00([^0-9]|\\z)")
/**
 * "£10-20" becomes "£10 to £20", and "$5k – $8k" becomes "$5k to $8k"; the first symbol is
 * repeated before the upper bound.
 */
private val PRICE_RANGE =
  Regex("([£€$])([0-9][0-9,]*(?:\\.[0-9]{1,2})?k?) ?[–—-] ?[£€$]?([0-9])")
private val SPACES = Regex("[ \\t]{2,}")
private val SPACE_PUNCT = Regex(" +([.,])")
private val ARROW = Regex("[ \\t]*(?:->|=>|→)[ \\t]*")
/**
 * These are trimmed off a URL's end before the link check, so a sentence-ending dot after a URL is
 * not treated as part of it.
 */
private val TRAILING_PUNCT = charArrayOf('.', ',', ';', ':', '!', '?', '\'', '"')

/**
 * A comma goes before each digit whose distance to the end is a multiple of three: "1234567" gets
 * commas at i=1 and i=4, giving "1,234,567".
 */
private fun groupThousands(d: String): String {
  val sb = StringBuilder(d.length + d.length / 3)
  for (i in d.indices) {
    if (i > 0 && (d.length - i) % 3 == 0) sb.append(',')
    sb.append(d[i])
  }
  return sb.toString()
}

// Adds the missing ")" after an unclosed "(XXX" token of exactly three ASCII
// uppercase letters. Case-sensitive: a lowercase "(abc" is left alone.
private fun Char.upperAscii(): Boolean = this in 'A'..'Z'
private fun Char.alnumAscii(): Boolean =
  this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9'

/**
 * Scans for "(" followed by exactly three uppercase letters and appends ")" where the token is
 * unclosed. "(GBP only" becomes "(GBP) only". In "(EUR, (x)" a "(" comes before the next ")", so
 * the result is "(EUR), (x)".
 */
private fun closeCodeBracket(s: String, streaming: Boolean): String {
  val out = StringBuilder(s.length + 2)
  var last = 0
  var i = 0
  while (i + 4 <= s.length) {
    var open = false
    if (s[i] == '(' && s[i + 1].upperAscii() &&
      s[i + 2].upperAscii() && s[i + 3].upperAscii()
    ) {
      val j = i + 4
      open = when {
        // A token at the very end is closed only for final text, since a streamed reply may still
        // continue it.
        j >= s.length -> !streaming
        // A following letter, digit or ")" means it is not a bare three-letter token or it is
        // already closed.
        s[j].alnumAscii() || s[j] == ')' -> false
        else -> {
          val cp = s.indexOf(')', j)
          val op = s.indexOf('(', j)
          cp < 0 || (op >= 0 && cp > op)
        }
      }
    }
    if (open) out.appendRange(s, last, i + 4).append(')')
    if (open) last = i + 4
    // After a repair the scan jumps past the token; otherwise it moves one character.
    i += if (open) 4 else 1
  }
  out.appendRange(s, last, s.length)
  return out.toString()
}

private fun inline(x: String, streaming: Boolean): String {
  // Images are dropped entirely; link rewriting below happens afterwards.
  var s = IMAGE.replace(x, "")
  // A link keeps its label, and an allowed URL is added as "label: url".
  s = LINK.replace(s) { m ->
    if (allowedLink(m.groupValues[2])) "${m.groupValues[1]}: ${m.groupValues[2]}"
    else m.groupValues[1]
  }
  // A link cut off at the end of the line is reduced to its label only for final text.
  if (!streaming) s = LINK_TAIL.replace(s) { it.groupValues[1] }
  s = AUTOLINK.replace(s) { it.groupValues[1] }
  s = s.replace("`", "")
  s = URL_RE.replace(s) { m ->
    val core = m.value.trimEnd(*TRAILING_PUNCT)
    if (allowedLink(core)) m.value else m.value.substring(core.length)
  }
  s = ARROW.replace(s, " to ")
  // Empty bold "****" disappears, and "***" is treated as a bold marker.
  s = s.replace("****", "").replace("***", "**")
  s = UNDER_BOLD.replace(s) { "**${it.groupValues[1]}**" }
  // Drop every single "*" while keeping the "**" bold markers.
  s = s.split("**").joinToString("**") { it.replace("*", "") }
  s = UNDER_ITALIC.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}${it.groupValues[3]}" }
  // Group 1 is put back, so the boundary character before the code is preserved.
  s = CODE_PRICE.replace(s) {
    val sym = when (it.groupValues[2]) { "GBP" -> "£"; "EUR" -> "€"; else -> "$" }
    "${it.groupValues[1]}$sym${it.groupValues[3]}"
  }
  s = SYMBOL_SPACE.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}" }
  s = UNGROUPED.replace(s) { "${it.groupValues[1]}${groupThousands(it.groupValues[2])}" }
  s = ZERO_PENCE.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}" }
  s = PRICE_RANGE.replace(s) { "${it.groupValues[1]}${it.groupValues[2]} to ${it.groupValues[1]}${it.groupValues[3]}" }
  s = SPACES.replace(s, " ")
  // Spaces before "." or "," are removed: "ten ." becomes "ten.".
  s = SPACE_PUNCT.replace(s) { it.groupValues[1] }
  s = closeCodeBracket(s, streaming)
  // Spaces are collapsed again because markers dropped by pairBold can leave double spaces.
  return SPACES.replace(pairBold(s.trim(), streaming), " ").trim()
}

// Pairs "**" markers: a closer needs a non-space before it, an opener a
// non-space after it. Unpaired markers are dropped; while streaming, the last
// still-open marker is kept if no later marker has been paired.
private fun pairBold(s: String, streaming: Boolean): String {
  // Marker positions are collected left to right without overlap, so "****" would count as two
  // markers.
  val at = ArrayList<Int>()
  var f = s.indexOf("**")
  while (f >= 0) {
    at.add(f)
    f = s.indexOf("**", f + 2)
  }
  if (at.isEmpty()) return s
  val n = at.size
  val partner = arrayOfNulls<Int>(n)
  val stack = ArrayList<Int>()
  for (k in 0 until n) {
    val p = at[k]
    // "**a** b": the marker at 0 can only open and is pushed. The marker at 3 has "a" before it,
    // so it closes 0. In "a ** b", with spaces on both sides, the marker pairs with nothing and is
    // dropped.
    val canClose = p > 0 && !s[p - 1].isWhitespace()
    // A marker at the very end of the text may open only while streaming.
    val canOpen = if (p + 2 < s.length) !s[p + 2].isWhitespace() else streaming
    if (canClose && stack.isNotEmpty()) {
      val o = stack.removeAt(stack.size - 1)
      partner[o] = k
      partner[k] = o
    } else if (canOpen) {
      stack.add(k)
    }
  }
  // The index of the last paired marker. The streaming branch uses it to decide whether an open
  // marker is still the newest.
  val lastPaired = (n - 1 downTo 0).firstOrNull { partner[it] != null }
  val out = StringBuilder(s.length)
  var from = 0
  for (k in 0 until n) {
    val p = at[k]
    out.appendRange(s, from, p)
    from = p + 2
    val o = partner[k]
    if (o != null && o < k) {
      // A closing marker moves after a directly following "?".
      if (from < s.length && s[from] == '?') {
        out.append("?**")
        from++
      } else {
        out.append("**")
      }
    } else if (o != null) {
      out.append("**")
    } else if (streaming) {
      // An unpaired marker survives only if it is the top still-open opener and no later marker
      // was paired, so bold text still being streamed keeps its opener.
      val top = stack.lastOrNull()
      if (top != null && top == k && (lastPaired == null || lastPaired < k)) out.append("**")
    }
  }
  out.appendRange(s, from, s.length)
  return out.toString()
}

// ---- sanitise --------------------------------------------------------
/** Polish a reply to plain presentation-ready text. */
fun normaliseReply(input: String, streaming: Boolean): String {
  // CRLF and lone CR both become LF before stripping, so the line split below sees one kind of
  // break.
  var s = stripInvisible(input.replace("\r\n", "\n").replace('\r', '\n'))
  if (streaming) {
    s = s.replaceFirst(STREAM_TAIL_LINK, "")
    // A trailing bare URL is kept only if allowed. Otherwise the URL is cut and its leading
    // whitespace is kept.
    s = STREAM_TAIL_URL.find(s)?.let { m ->
      val core = m.groupValues[2].trimEnd(*TRAILING_PUNCT)
      if (allowedLink(core)) s else s.substring(0, m.range.first) + m.groupValues[1]
    } ?: s
  }

  val lines = ArrayList<Line>()
  // Fence lines toggle this flag and are themselves dropped. Lines inside a fence still pass
  // through inline as paragraph text, and blank lines there still split blocks.
  var inFence = false
  val raws = s.split('\n')
  val last = raws.size - 1
  for ((i, raw) in raws.withIndex()) {
    val t0 = raw.trim()
    if (t0.startsWith("```") || t0.startsWith("~~~")) { inFence = !inFence; continue }
    if (t0.isEmpty()) { lines.add(Line.Blank); continue }
    if (inFence) { lines.add(Line.Para(inline(t0, streaming))); continue }
    // A horizontal rule becomes a block break, not text.
    if (HR.containsMatchIn(t0)) { lines.add(Line.Blank); continue }
    if (t0.contains('|') && TABLE_SEP.containsMatchIn(t0)) continue
    if (t0.startsWith('|')) {
      // A row directly followed by a separator row is a header row and is dropped.
      val next = raws.getOrNull(i + 1)?.trim()
      if (next != null && next.contains('|') && TABLE_SEP.containsMatchIn(next)) continue
      if (streaming) {
        val prevRow = i > 0 && raws[i - 1].trim().startsWith('|')
        val nextOpen = next == null || next.isEmpty() ||
          next[0] == '|' || next[0] == ':' || next[0] == '-'
        // While streaming, the final raw line may be a row still being written, so it is withheld.
        // So is a first row whose next line is the last one and is empty or could begin a
        // separator or row, since it may turn out to be a header.
        if (i == last || (!prevRow && i + 1 == last && nextOpen)) continue
      }
      // Empty cells are dropped, and each table row becomes a list item with cells joined by " ·
      // ".
      val cells = t0.split('|').map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" · ")
      lines.add(Line.Item(inline(cells, streaming)))
      continue
    }
    val h = HEADING.find(t0)
    if (h != null) {
      val rest = h.groups[1]?.value
      if (rest != null) lines.add(Line.Para(inline(rest, streaming)))
      continue
    }
    // All leading quote markers are stripped, including nested "> >".
    var body = t0.replaceFirst(QUOTE, "").trim()
    val b = LIST.find(body)
    if (b != null) {
      val rest = b.groups[1]?.value
      if (rest != null) lines.add(Line.Item(inline(rest, streaming)))
      continue
    }
    lines.add(Line.Para(inline(body, streaming)))
  }

  // Group lines into blocks: paragraph lines and list items never share a
  // block, and a blank line ends the current block.
  val blocks = ArrayList<String>()
  // cur holds the lines of the open block, and curList records whether that block is a list.
  val cur = ArrayList<String>()
  var curList = false
  fun flush() {
    if (cur.isNotEmpty()) { blocks.add(cur.joinToString("\n")); cur.clear() }
  }
  for (line in lines) when (line) {
    is Line.Para -> if (line.t.isNotEmpty()) {
      if (curList) flush()
      curList = false
      cur.add(line.t)
    }
    is Line.Item -> if (line.t.isNotEmpty()) {
      if (!curList) flush()
      curList = true
      // The "- " prefix is what parseReply uses to recognise a bullet block.
      cur.add("- ${line.t}")
    }
    Line.Blank -> flush()
  }
  flush()
  return blocks.joinToString("\n\n")
}

// ---- block + inline model for the renderer ---------------------------
/** A run of inline text of a single kind. */
data class Run(val kind: Kind, val text: String) {
  enum class Kind { TEXT, BOLD, LINK }
}
sealed interface ReplyBlock {
  /** A paragraph: one list of runs per line. */
  data class Paragraph(val lines: List<List<Run>>) : ReplyBlock
  /** A single-level bullet list. */
  data class Bullets(val items: List<List<Run>>) : ReplyBlock
}

/**
 * boldOpen is a one-element array so the bold state survives across calls, and every "**" toggles
 * it. "a **b** c" splits into "a ", "b" and " c", giving TEXT, BOLD and TEXT runs.
 */
private fun runs(line: String, boldOpen: BooleanArray): List<Run> {
  val out = ArrayList<Run>()
  var first = true
  for (part in line.split("**")) {
    if (!first) boldOpen[0] = !boldOpen[0]
    first = false
    if (part.isEmpty()) continue
    val kind = if (boldOpen[0]) Run.Kind.BOLD else Run.Kind.TEXT
    var last = 0
    for (m in URL_RE.findAll(part)) {
      val core = m.value.trimEnd(*TRAILING_PUNCT)
      // A disallowed URL is skipped here and stays inside the surrounding text run.
      if (!allowedLink(core)) continue
      if (m.range.first > last) out.add(Run(kind, part.substring(last, m.range.first)))
      out.add(Run(Run.Kind.LINK, core))
      // last moves only past the trimmed URL, so trailing punctuation starts the next text run.
      last = m.range.first + core.length
    }
    if (last < part.length) out.add(Run(kind, part.substring(last)))
  }
  return out
}

/** Parse (already or not yet) sanitised text into renderable blocks. Sanitises first. */
fun parseReply(input: String, streaming: Boolean): List<ReplyBlock> {
  // Sanitising runs again even on text that was already normalised.
  val text = normaliseReply(input, streaming)
  if (text.isEmpty()) return emptyList()
  val blocks = ArrayList<ReplyBlock>()
  for (block in text.split("\n\n")) {
    val ls = block.split('\n')
    blocks.add(
      if (ls.all { it.startsWith("- ") })
        ReplyBlock.Bullets(ls.map { runs(it.substring(2), BooleanArray(1)) })
      else {
        // Bold state carries across the lines of one paragraph.
        val bold = BooleanArray(1)
        ReplyBlock.Paragraph(ls.map { runs(it, bold) })
      }
    )
  }
  return blocks
}
