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
