package com.drademex.app.executor

import java.math.BigDecimal

/** Compares what a screen shows with what was sent. */
object Normalize {

    /**
     * Only a leading currency mark is removed, in any case.
     */
    private val currency = Regex("^(GH[S¢₵C]|₵)", RegexOption.IGNORE_CASE)
    /**
     * No sign is allowed and at most two decimals, so `1.` and `.5` are not money.
     */
    private val amount = Regex("""\d+(\.\d{1,2})?""")

    /* Money compares by value in whole pesewas, so `1`, `1.00` and
       `GHS 1.00` are all the same amount. The value is parsed exactly,
       never through a double. */
    fun money(text: String): Long? {
        // `GHS 1,234.5` becomes `1234.5`, which gives 123450.
        val digits = text.trim()
            .replace(currency, "")
            .replace(" ", "")
            .replace(",", "")
        if (!amount.matches(digits)) return null
        /* At most two decimal places, never rounded. */
        return BigDecimal(digits).movePointRight(2).longValueExact()
    }

    /* Canonical local form: digits only, a leading 233 country code replaced
       by 0, and a nine-digit number given its leading 0. */
    fun phone(text: String): String {
        val digits = text.filter { it.isDigit() }
        return when {
            // `+233 24 123 4567` becomes `0241234567`. Other lengths pass through as bare digits.
            digits.length == 12 && digits.startsWith("233") -> "0" + digits.drop(3)
            digits.length == 9 -> "0$digits"
            else -> digits
        }
    }

    /* How one value may be matched against another depends on what it is.
       Two phone numbers are the same recipient in any spacing and under a
       country code; other text only compares up to case and whitespace. */
    fun same(kind: ScreenTemplate.Kind, shown: String, entered: String): Boolean = when (kind) {
        // Two unreadable amounts never match, even though both are null.
        ScreenTemplate.Kind.MONEY -> money(shown) != null && money(shown) == money(entered)
        ScreenTemplate.Kind.PHONE -> phone(shown) == phone(entered)
        else -> text(shown) == text(entered)
    }

    fun text(text: String): String =
        text.trim().replace(Regex("\\s+"), " ").lowercase()

    /* What was seen, for the run record. Line structure is kept and empty
       lines dropped; runs of blanks collapse to one space. */
    fun screen(text: String): String = text.lines()
        .map { it.trim().replace(Regex("[ \\t]+"), " ") }
        .filter { it.isNotEmpty() }
        .joinToString("\n")
}
