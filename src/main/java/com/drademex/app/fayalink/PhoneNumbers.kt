package com.drademex.app.fayalink

/**
 * Normalizes the recipient number from an SMS into the canonical `+<cc><national>` key. The carrier id's last `_cc` segment names the country (e.g. `mtn_momo_gh` → GH) to build the expected key from. A country without a plan entry yields no key.
 */
object PhoneNumbers {
    private data class Plan(
        val callingCode: String,
        val length: Int,
        val trunk: String,
    )

    private val plans = mapOf(
        "GH" to Plan("233", 9, "0"),
    )

    private val nonDigits = Regex("\\D")

    /** the country code from a carrier id suffix (`mtn_momo_gh` → "GH"). */
    fun countryOf(carrier: String): String = carrier.substringAfterLast('_').uppercase()

    /** Normalize [text] to `+<cc><national>` for [country] (ISO), or null when unsupported / not this country. */
    fun e164(text: String, country: String): String? {
        /**
         * Every non-digit goes, including the plus sign, spaces and dashes.
         */
        val digits = text.replace(nonDigits, "")
        // A number that carries its own +CCC code parses against every known plan, regardless of [country].
        if (text.trim().startsWith("+")) {
            plans.values.firstNotNullOfOrNull { plan ->
                if (digits.startsWith(plan.callingCode)) national(plan, digits.drop(plan.callingCode.length)) else null
            }?.let { return it }
            // A "+" number matching no plan yields null; the [country] plan is never tried.
            return null
        }
        val plan = plans[country] ?: return null
        national(plan, digits)?.let { return it }
        // Fallback: a bare <calling code><number> without the leading "+".
        if (digits.startsWith(plan.callingCode)) {
            // E.g. "233241234567" → "241234567" → "+233241234567".
            return national(plan, digits.drop(plan.callingCode.length))
        }
        return null
    }

    /** validate and format a digit string into the canonical national key. */
    private fun national(plan: Plan, digits: String): String? {
        // The trunk is stripped only when the length is exactly trunk plus national length, e.g.
        // "0241234567" (10 digits) → "241234567".
        val cleaned = if (plan.trunk.isNotEmpty() && digits.startsWith(plan.trunk) && digits.length == plan.trunk.length + plan.length) {
            digits.drop(plan.trunk.length)
        } else {
            digits
        }
        // A result that still starts with the trunk is rejected, so "024123456" gives no key.
        return if (cleaned.length == plan.length && !(plan.trunk.isNotEmpty() && cleaned.startsWith(plan.trunk))) {
            "+${plan.callingCode}${cleaned}"
        } else {
            null
        }
    }
}
