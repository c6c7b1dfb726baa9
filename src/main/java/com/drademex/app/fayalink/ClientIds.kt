package com.drademex.app.fayalink

import java.time.Instant

/**
 * The client id of a transaction.
 *
 * Built from the carrier, the last four digits of the masked number and the direction,
 * followed by the carrier's own transaction id when there is one and it fits. Otherwise
 * a hash of the message's values follows instead.
 */
object ClientIds {
    /** Longest id that keeps the carrier's transaction id verbatim. */
    private const val LIMIT = 200

    /** Any Unicode number character, not only ASCII digits. */
    private val digit = Regex("\\p{N}")

    /** The last four digits of a masked number. */
    fun lastDigits(maskedNumber: String): String =
        digit.findAll(maskedNumber).map { it.value }.toList().takeLast(4).joinToString("")

    /**
     * The id when it has at least one digit in it, and `null` otherwise.
     */
    fun usableTransactionId(id: String?): String? =
        id?.takeIf { candidate -> candidate.any { it.isDigit() } }

    fun of(
        carrier: String,
        maskedNumber: String,
        direction: String,
        carrierTransactionId: String?,
        amount: String,
        balanceAfter: String?,
        occurredAt: Instant,
        counterpartyNumber: String?,
        alert: String? = null,
    ): String {
        // For example, a masked number of "07xx xx12 34" gives "1234".
        val prefix = "$carrier:${lastDigits(maskedNumber)}:$direction:"
        // An id that would pass LIMIT falls back to the hash, so a long carrier id never makes an
        // overlong id.
        if (carrierTransactionId != null && prefix.length + carrierTransactionId.length <= LIMIT) {
            return prefix + carrierTransactionId
        }

        // Changing the fields, their order or the separator changes every hashed id for the same
        // message. When alert is given it replaces the time.
        val fallback = listOf(
            carrier, lastDigits(maskedNumber), direction, amount,
            balanceAfter.orEmpty(), alert ?: Times.utcSeconds(occurredAt), counterpartyNumber.orEmpty(),
        ).joinToString("|")

        // the `h:` marks an id derived from a hash of the message
        return prefix + "h:" + sha256Hex(fallback)
    }
}
