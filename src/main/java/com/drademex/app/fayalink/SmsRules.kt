package com.drademex.app.fayalink

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Runs of whitespace, including the unicode spaces that `\s` alone does not cover. */
private val whitespace = Regex(
    "[\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+",
)

private val currency = Regex("GHS|GH¢|GH₵|Ghc|₵", RegexOption.IGNORE_CASE)

/**
 * The comma is included so thousands separators vanish while the decimal point stays.
 */
private val separators = Regex(
    "[\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF,]",
)

private val cedi = Regex("GHS|GHC|GH¢|GH₵|₵", RegexOption.IGNORE_CASE)

fun readSms(body: String, rules: List<SmsRule>, payees: List<Payee> = emptyList()): SmsReading {
    // Rules are tried in list order and the first whose template matches decides, so an ignore
    // rule shadows later payment rules for the same text.
    for (rule in rules) {
        val fields = rule.read(body) ?: continue
        if (rule.ignore) return SmsReading.Ignored
        // Resolve the counterparty to a known Payee (same type) for its category; first match wins.
        var payeeCategory: String? = null
        val counterparty = fields["counterparty"]
        if (counterparty != null) {
            // type is non-null here because ignore rules returned above.
            val payee = payees.firstOrNull { it.matches(counterparty, rule.type!!) }
            if (payee != null) payeeCategory = payee.category
        }
        return SmsReading.Payment(rule.type!!, fields, rule.category, payeeCategory)
    }
    return SmsReading.Unrecognized
}

/** Runs of unicode whitespace collapse to one space, after trimming the message. */
fun normalizeSms(sms: String): String = sms.trim().replace(whitespace, " ")

/**
 * The currency code of a matched fragment: any cedi alias becomes "GHS"; anything else is
 * returned trimmed and uppercased.
 */
fun currencyCode(value: String): String {
    val trimmed = value.trim()
    return if (cedi.matches(trimmed)) "GHS" else trimmed.uppercase()
}

/**
 * Strip whitespace, currency symbols, and thousands separators from a captured money run, and
 * prefix a "0" when the result starts with a decimal point.
 */
fun plainMoney(value: String): String {
    // Currency symbols are removed before separators, e.g. "₵ .50" becomes ".50", then "0.50".
    val digits = value.replace(currency, "").replace(separators, "")
    return if (digits.startsWith('.')) "0$digits" else digits
}

/**
 * Which connected accounts an SMS applies to, given the SIM that received it: among the accounts
 * on that SIM, those of the provider whose network the SIM is on, otherwise those of the first
 * such account's provider. With fewer than two accounts, without a subscription id, or when no
 * account is on that SIM, every account is kept.
 */
fun accountsForSms(subscriptionId: Int?, accounts: List<PhoneAccount>): List<PhoneAccount> {
    if (accounts.size < 2 || subscriptionId == null) return accounts
    val onSim = accounts.filter { subscriptionId in it.sims }
    // Prefer an account whose provider runs the SIM's network; otherwise the first account on the
    // SIM picks the provider.
    val winner = (onSim.firstOrNull { it.providerId == it.networkOn(subscriptionId) } ?: onSim.firstOrNull())
        ?: return accounts // no account is on this SIM
    // Every account on this SIM with the winner's provider is kept, not only the winner.
    return onSim.filter { it.providerId == winner.providerId }
}

/**
 * Readers that a payment SMS is attributed to: the accounts of [providerId] that apply to the
 * receiving SIM, narrowed to the accounts whose masks match [named] when it is given. Several
 * named matches are narrowed by SIM, and dropped unless exactly one remains.
 */
fun accountsForPayment(
    subscriptionId: Int?,
    readers: List<PhoneAccount>,
    providerId: String,
    named: String?,
): List<PhoneAccount> {
    val sameProvider = accountsForSms(subscriptionId, readers).filter { it.providerId == providerId }
    if (named == null || sameProvider.isEmpty()) return sameProvider
    val namedKey = named.maskKey()
    // The mask lookup spans every reader of the provider, not only those kept for the SIM; " AB
    // 12" matches "ab12".
    val namedExactly = readers.filter {
        it.providerId == providerId && it.masks.any { mask -> mask.maskKey() == namedKey }
    }
    // Zero or one match is returned as is, so an unmatched name yields no readers.
    if (namedExactly.size < 2) return namedExactly
    // Several named readers: keep the one on the receiving SIM, or none if that isn't unique.
    return namedExactly.filter { subscriptionId in it.sims }.takeIf { it.size == 1 } ?: emptyList()
}

/** Masks compare without whitespace and case. */
private fun String.maskKey(): String = replace(whitespace, "").lowercase()

/** Dedup identity for an alert: the lowercased sender plus the normalized body, hashed. */
fun alertKey(address: String, body: String): String =
    sha256Hex("${address.lowercase()}|${normalizeSms(body)}")
