package com.drademex.app.fayalink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One transaction as it is serialised for sending.
 *
 * `amount` / `fee` / `balance_after` are flat decimal strings, never a double.
 * `kind` is the only optional field; when it is null it is left out of the body.
 */
@Serializable
data class Payload(
    @SerialName("client_id") val clientId: String,
    @SerialName("carrier_transaction_id") val carrierTransactionId: String?,
    val direction: String,
    val kind: String? = null,
    val amount: String,
    val fee: String?,
    @SerialName("balance_after") val balanceAfter: String?,
    val currency: String,
    @SerialName("counterparty_number") val counterpartyNumber: String?,
    @SerialName("counterparty_name") val counterpartyName: String?,
    val reference: String?,
    @SerialName("occurred_at") val occurredAt: String,
)
