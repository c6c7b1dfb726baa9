package com.drademex.app.executor

/** A USSD menu key, as it appears in own-line options like "1) Check Balance". */
val MENU_KEY: Regex = Regex("^[0-9#*]+$")

/**
 * One or more of these may sit between key and text, so "1) Pay" and "1 - Pay" both match.
 */
private const val OPTION_SEPARATOR = """[ \t.):-]"""

/**
 * True if [lines] hold an own-line menu option `<key><separator><option>`
 * (e.g. "2) Change Password"). The option text is compared after
 * [Normalize.text] on both sides.
 * Own-line only: inline same-line alternatives next to an entered value are
 * excluded by pattern, since the key must start the line.
 */
fun hasOptionLine(lines: List<String>, key: String, option: String): Boolean {
    // The key is escaped so "*" and "#" match literally.
    val re = Regex("""^[ \t]*${Regex.escape(key)}$OPTION_SEPARATOR+(\S.*)$""")
    return lines.any { line ->
        re.matchEntire(line)?.groupValues?.get(1)?.let(Normalize::text) ==
            Normalize.text(option)
    }
}

/**
 * One screen line with named placeholders, as in
 * `You are sending {amount:money=$inputs.amount} to {to:phone=$inputs.phone}`.
 *
 * A placeholder is `{name}`, `{name:kind}` or `{name:kind=link}`: its [Kind] (text when left
 * out) says what it captures and how [Normalize.same] compares it, and its link is a [Template]
 * that the shown value must equal. `{{` and `}}` are literal braces. Literal text matches up to
 * case and runs of blanks, and the template must match the whole line.
 */
class ScreenTemplate private constructor(private val regex: Regex, val placeholders: List<Placeholder>) {

    /** What a placeholder captures; the names are written in lower case. */
    enum class Kind(val pattern: String) {
        /* 9 to 12 digits, maybe spaced, maybe after a +, as Normalize.phone reads them. */
        PHONE("""\+?\d(?: ?\d){8,11}"""),
        /* A currency mark that Normalize.money removes, then digits with optional thousands
           commas; a full stop after the amount is not a decimal point. */
        MONEY("""(?:(?:GH[S¢₵C]|₵) ?)?(?:\d{1,3}(?:,\d{3})+|\d+)(?:\.\d+)?"""),
        /* Lazy, so it stops at the literal that follows; never empty. */
        TEXT(""".+?"""),
    }

    data class Placeholder(val name: String, val kind: Kind, val link: String?)

    /** Each placeholder's text on [line], or null when the line is not this template. */
    fun match(line: String): Map<String, String>? {
        val found = regex.matchEntire(Normalize.screen(line)) ?: return null
        // Kind patterns use only non-capturing groups, so group i + 1 is placeholder i.
        return placeholders.withIndex().associate { (i, placeholder) -> placeholder.name to found.groupValues[i + 1] }
    }

    companion object {
        private val NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")

        @Throws(ScreenTemplateException::class)
        fun parse(source: String): ScreenTemplate {
            val pattern = StringBuilder()
            val placeholders = mutableListOf<Placeholder>()
            val literal = StringBuilder()
            fun flushLiteral(last: Boolean) {
                var text = literal.toString().replace(Regex("[ \t]+"), " ")
                if (pattern.isEmpty()) text = text.trimStart()
                if (last) text = text.trimEnd()
                if (text.isNotEmpty()) pattern.append(Regex.escape(text))
                literal.clear()
            }
            var i = 0
            while (i < source.length) {
                val c = source[i]
                when {
                    (c == '{' || c == '}') && source.getOrNull(i + 1) == c -> {
                        literal.append(c)
                        i += 2
                    }
                    c == '}' -> throw ScreenTemplateException("$source: unmatched } at $i")
                    c == '{' -> {
                        // A link may hold ${...} references, so braces are counted to find the end.
                        var depth = 0
                        var end = i
                        while (end < source.length) {
                            if (source[end] == '{') depth++
                            if (source[end] == '}' && --depth == 0) break
                            end++
                        }
                        if (end == source.length) throw ScreenTemplateException("$source: unclosed { at $i")
                        val spec = source.substring(i + 1, end)
                        val head = spec.substringBefore('=').trim()
                        val link = if ('=' in spec) spec.substringAfter('=').trim() else null
                        val name = head.substringBefore(':').trim()
                        val kindName = if (':' in head) head.substringAfter(':').trim() else "text"
                        val kind = Kind.entries.firstOrNull { it.name.lowercase() == kindName }
                            ?: throw ScreenTemplateException("$source: unknown kind $kindName")
                        when {
                            !NAME.matches(name) -> throw ScreenTemplateException("$source: bad placeholder name at $i")
                            link == "" -> throw ScreenTemplateException("$source: empty link for $name")
                            placeholders.any { it.name == name } -> throw ScreenTemplateException("$source: $name twice")
                        }
                        flushLiteral(last = false)
                        pattern.append("(${kind.pattern})")
                        placeholders += Placeholder(name, kind, link)
                        i = end + 1
                    }
                    else -> {
                        literal.append(c)
                        i++
                    }
                }
            }
            flushLiteral(last = true)
            return ScreenTemplate(Regex(pattern.toString(), RegexOption.IGNORE_CASE), placeholders)
        }
    }
}
