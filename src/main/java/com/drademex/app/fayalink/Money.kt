package com.drademex.app.fayalink

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Decimal helpers for money, formatted as canonical decimal strings with exactly
 * two fractional digits ("93142.00").
 */
object Money {
    /** Canonical two-fraction-digit decimal string, e.g. "93142.00". */
    fun twoPlaces(plain: String): String =
        BigDecimal(plain.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** Returns null if [plain] carries a sign or isn't a valid decimal. */
    fun twoPlacesOrNull(plain: String): String? {
        // Empty or non-numeric text makes BigDecimal throw NumberFormatException, which ends in
        // null.
        try {
            // BigDecimal itself accepts a leading '+' or '-', so signed input is rejected here
            // before parsing.
            if (!plain.trim().startsWith('-') && !plain.trim().startsWith('+')) {
                // Rounds half up, e.g. " 3.455 " becomes "3.46".
                return twoPlaces(plain)
            }
        } catch (e: NumberFormatException) {
        }
        return null
    }
}
