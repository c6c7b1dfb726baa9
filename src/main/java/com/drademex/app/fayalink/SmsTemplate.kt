package com.drademex.app.fayalink

import kotlin.text.Regex
import kotlin.text.RegexOption

// A minimal template engine. A template is a format string with named typed
// placeholders:
//
//     {amount:money} received from {name:name} via {method:text}. Ref: {ref:id}
//
// compiles to an exact-match regex applied to a *whole screen* (a newline-joined
// list of on-screen texts). Literal text must match case-insensitively
// (normalized spaces, trimmed); placeholders capture one value each.
class SmsTemplate private constructor(val segments: List<Segment>) {

    sealed interface Segment
    data class Literal(val text: String) : Segment
    data class Placeholder(val name: String, val kind: Kind) : Segment

    // Typed capture grammar. Each kind is a regex fragment; the whole screen
    // must match, so anchors are implicit.
    enum class Kind(val pattern: String) {
        // Optional currency marker (GHS/GH¢/GH₵/Ghc/₵), then digits with
        // optional thousands separators and optional decimals. A grouping comma
        // must be followed by exactly three digits. A trailing period is never
        // part of the amount, since decimals need a digit after the point.
        MONEY("""(?:(?:GHS|GH¢|GH₵|Ghc|₵) ?)?(?:(?:\d{1,3}(?:,\d{3})+|\d+)(?:\.\d+)?|\.\d+)"""),
        PHONE("""\+?\d{9,12}"""),
        ID("""\d{8,}"""),
        LAST4("""\d{4}"""),
        DATE("""\d{4}-\d{2}-\d{2}|\d{2}/\d{2}/\d{4}|\d{2}-[A-Za-z]{3}-\d{2}"""),
        TIME("""\d{1,2}:\d{2}(?::\d{2})?"""),
        // Unicode letters incl. accents, spaces, and name adornments; matched
        // lazily so it stops at the following literal.
        NAME("""\p{L}[\p{L} .'&-]*?"""),
        /**
         * Without DOT_MATCHES_ALL the dot stops at a newline, so a TEXT value stays within one
         * screen line and may be empty.
         */
        TEXT(""".*?"""),
    }

    // Literals are normalized and escaped; each placeholder becomes one
    // capture group. Matching ignores case.
    private val regex: Regex by lazy {
        val body = segments.mapIndexed { i, s ->
            when (s) {
                is Literal -> Regex.escape(normalizeLiteral(s.text, isFirst = i == 0, isLast = i == segments.lastIndex))
                is Placeholder -> "(${s.kind.pattern})"
            }
        }.joinToString(separator = "")
        // IGNORE_CASE applies to captures too, so "ghs 50" still matches MONEY.
        Regex(body, RegexOption.IGNORE_CASE)
    }

    val placeholders: List<Placeholder> get() = segments.filterIsInstance<Placeholder>()

    // Capture the placeholder values for one screen, or null when it doesn't
    // match. Values are positional, in placeholder (template) order. The screen
    // is normalized here — callers pass the raw on-screen text.
    fun values(line: String): List<String>? {
        val match = regex.matchEntire(normalizeScreen(line)) ?: return null
        // Group 0 is the whole match. Every kind pattern uses only non-capturing groups, so the
        // remaining groups line up one-to-one with placeholders. Values are raw text, so a money
        // value keeps its marker, e.g. "GHS 1,234.50".
        return match.groupValues.drop(1)
    }

    companion object {
        private val placeholderName = Regex("""[A-Za-z_][A-Za-z0-9_]*""")

        fun parse(source: String): SmsTemplate {
            val out = mutableListOf<Segment>()
            val literal = StringBuilder()
            var i = 0
            while (i < source.length) {
                val c = source[i]
                when {
                    // `{{` / `}}` are literal braces.
                    (c == '{' || c == '}') && source.getOrNull(i + 1) == c -> {
                        literal.append(c)
                        i += 2
                    }
                    c == '}' -> throw IllegalArgumentException("Unescaped \"}\" at $i in $source")
                    c == '{' -> {
                        val end = source.indexOf('}', startIndex = i)
                        require(end >= 0) { "Unclosed \"{\" at $i in $source" }
                        val spec = source.substring(i + 1, end).split(':')
                        // A missing name or a second colon, as in "{a:money:x}", is rejected.
                        // Duplicate names are not checked.
                        require(placeholderName.matches(spec[0]) && spec.size <= 2) {
                            "Bad placeholder at $i in $source"
                        }
                        val kind = if (spec.size == 1) Kind.TEXT else {
                            // Kind names match only in lowercase, so "{amount:MONEY}" throws.
                            Kind.entries.firstOrNull { it.name.lowercase() == spec[1] }
                                ?: throw IllegalArgumentException("Unknown kind at $i in $source")
                        }
                        out += Literal(literal.toString())
                        out += Placeholder(spec[0], kind)
                        literal.clear()
                        i = end + 1
                    }
                    else -> {
                        literal.append(c)
                        i++
                    }
                }
            }
            out += Literal(literal.toString())
            return SmsTemplate(mergeLiterals(out))
        }

        // Merge runs of adjacent literals and drop empty ones.
        private fun mergeLiterals(segs: List<Segment>): List<Segment> {
            val merged = mutableListOf<Segment>()
            val buf = StringBuilder()
            for (s in segs) {
                when (s) {
                    is Literal -> buf.append(s.text)
                    is Placeholder -> {
                        // Empty literals are dropped, including the one between adjacent
                        // placeholders. An empty source therefore gives no segments, and its
                        // template matches only a screen that is blank after normalization.
                        if (buf.isNotEmpty()) merged += Literal(buf.toString())
                        buf.clear()
                        merged += s
                    }
                }
            }
            if (buf.isNotEmpty()) merged += Literal(buf.toString())
            return merged
        }

        // Collapse space/tab runs to one space; the template's leading/trailing
        // edge trims only the outer edge, mirroring the screen's own per-line
        // trim in normalizeScreen.
        private fun normalizeLiteral(text: String, isFirst: Boolean, isLast: Boolean): String {
            var s = spaces.replace(text, " ")
            // Index 0 is a literal only when the template starts with text. Text that follows a
            // placeholder keeps its leading space.
            if (isFirst) s = s.trimStart()
            if (isLast) s = s.trimEnd()
            return s
        }

        /**
         * Only space and tab runs collapse. Other whitespace inside a line is kept as is.
         */
        private val spaces = Regex("""[ \t]+""")

        // Normalize a raw screen: each line's inner space runs collapse to one,
        // edges trim, and blank lines drop. Newlines are preserved — templates
        // are matched line-structured.
        fun normalizeScreen(screen: String): String =
            screen.split(Regex("""\r?\n"""))
                .map { spaces.replace(it.trim(), " ") }
                .filter { it.isNotEmpty() }
                .joinToString(separator = "\n")
    }
}
