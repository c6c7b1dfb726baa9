package com.drademex.app.fayalink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A linked account with its carrier and masked number. */
@Serializable
data class LinkedAccountJson(
    val id: Long,
    val carrier: String,
    @SerialName("masked_number") val maskedNumber: String,
    val history: Boolean,
    @SerialName("linked_at") val linkedAt: String,
    @SerialName("unlinked_at") val unlinkedAt: String? = null,
    @SerialName("deleted_transactions_count") val deletedTransactionsCount: Int? = null,
)
