/*
 * One ledger payment: amount and fee as Long values in the named currency, plus a Direction and an
 * account key; the last four optional fields default to null so callers may leave them out.
 */
package com.drademex.app.budgets

import java.time.Instant

data class LedgerPayment(
    val clientId: String,
    val accountKey: String,
    val direction: Direction,
    val amount: Long,
    val fee: Long,
    val currency: String,
    val counterpartyNumber: String?,
    val reference: String?,
    val occurredAt: Instant,
    val counterpartyName: String? = null,
    val ruleCategory: String? = null,
    val payeeCategory: String? = null,
    val smsId: String? = null,
)
