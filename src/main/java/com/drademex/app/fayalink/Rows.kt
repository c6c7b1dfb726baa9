/*
 * Turns parsed payment fields into a wire Payload by formatting amounts to two places, mapping the
 * transaction type to a flow direction and deriving a client id from the row's identifying values.
 * It also holds the shared JSON configuration and a SHA-256 hex helper.
 */
package com.drademex.app.fayalink

import java.security.MessageDigest

import kotlinx.serialization.json.Json

object Rows {

    /**
     * The match is case-sensitive, so any other type, including "Credit", yields "neutral".
     */
    fun direction(type: String): String = when (type) {
        "credit" -> "in"
        "debit" -> "out"
        else -> "neutral"
    }

    /** Maps a parsed [PaymentFields] to a wire [Payload], or null when the amount is missing or unparsable. */
    fun build(
        carrier: String,
        maskedNumber: String,
        currency: String,
        fields: PaymentFields,
    ): Payload? {
        val amount = fields.amount ?: return null
        // A present but unformattable amount drops the whole row, while an unformattable balance
        // or fee only becomes null.
        val amountText = Money.twoPlacesOrNull(amount) ?: return null
        val balanceText = fields.balance?.let { Money.twoPlacesOrNull(it) }
        val dir = direction(fields.type)

        val transactionId = ClientIds.usableTransactionId(fields.transactionId)

        // Blank numbers become null. The raw number, not its E.164 form, feeds the client id.
        val counterpartyNumberRaw = fields.counterpartyNumber?.takeIf { it.isNotBlank() }?.take(255)
        val clientId = ClientIds.of(
            carrier = carrier,
            maskedNumber = maskedNumber,
            direction = dir,
            carrierTransactionId = transactionId,
            amount = amountText,
            balanceAfter = balanceText,
            occurredAt = fields.occurredAt,
            counterpartyNumber = counterpartyNumberRaw,
            alert = fields.alert,
        )

        // The client id was built from the transaction id before this length check, so an id over
        // 255 characters still shapes clientId but is left out of the payload.
        return Payload(
            clientId = clientId,
            carrierTransactionId = transactionId?.takeIf { it.length <= 255 },
            direction = dir,
            amount = amountText,
            fee = fields.fee?.let { Money.twoPlacesOrNull(it) },
            balanceAfter = balanceText,
            currency = currency,
            // Falls back to the raw number when it can't be normalised to E.164.
            counterpartyNumber = counterpartyNumberRaw?.let { PhoneNumbers.e164(it, PhoneNumbers.countryOf(carrier)) ?: it },
            counterpartyName = fields.counterparty?.takeIf { it.isNotBlank() }?.take(255),
            reference = fields.reference?.takeIf { it.isNotBlank() }?.take(255),
            occurredAt = Times.utcSeconds(fields.occurredAt),
        )
    }

    /**
     * Defaulted and null properties are both written, so every field appears in the encoded
     * output.
     */
    val json = Json {
        encodeDefaults = true
        explicitNulls = true
    }
}

/** SHA-256 hex digest of the UTF-8 bytes of [text]. */
fun sha256Hex(text: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte digest.
    return digest.joinToString("") { "%02x".format(it) }
}
