package com.drademex.app.fayalink

import java.time.Instant

/**
 * The typed facts of a parsed [SmsReading.Payment], together with the time the message arrived.
 *
 * @param ruleCategory the rule category reported by the parser, or `null` when it has none.
 * @param payeeCategory the payee category reported by the parser, or `null` when it has none.
 * @param currency the parsed `currency` field, or `null` when the message carried none.
 * @param account the parsed `account` field, or `null` when the message carried none.
 * @param alert the [alertKey] of the message's address and body; non-null only when [account] is.
 */
data class PaymentFields(
    val type: String,
    val transactionId: String?,
    val counterparty: String?,
    val counterpartyNumber: String?,
    val amount: String?,
    val fee: String?,
    val balance: String?,
    val reference: String?,
    val occurredAt: Instant,
    val ruleCategory: String? = null,
    val payeeCategory: String? = null,
    val currency: String? = null,
    val account: String? = null,
    val alert: String? = null,
) {
    /**
    * True when the parsed currency equals [code] ignoring case, or when no currency was parsed at all.
    */
    fun isIn(code: String): Boolean = currency == null || currency.equals(code, ignoreCase = true)

    companion object {
        // Each value is looked up by key in payment.fields, so a key the parser did not emit
        // becomes null and no error is raised. alertKey is called only when an account was parsed,
        // so alert stays null in every other case and the address and body are not used for
        // anything else. A message with no currency field passes isIn for any code.
        fun of(
            payment: SmsReading.Payment,
            occurredAt: Instant,
            address: String,
            body: String,
        ): PaymentFields = PaymentFields(
            type = payment.type,
            transactionId = payment.fields["transactionId"],
            counterparty = payment.fields["counterparty"],
            counterpartyNumber = payment.fields["counterpartyNumber"],
            amount = payment.fields["amount"],
            fee = payment.fields["fee"],
            balance = payment.fields["balance"],
            reference = payment.fields["reference"],
            occurredAt = occurredAt,
            ruleCategory = payment.ruleCategory,
            payeeCategory = payment.payeeCategory,
            currency = payment.fields["currency"],
            account = payment.fields["account"],
            alert = if (payment.fields["account"] != null) alertKey(address, body) else null,
        )
    }
}
