/*
 * Serializable carrier configuration: an id, a currency, sender strings and rules; payees may be
 * omitted from input and then default to empty.
 */
package com.drademex.app.fayalink

import kotlinx.serialization.Serializable

@Serializable
data class CarrierRules(
    val id: String,
    val currency: String,
    val senders: List<String>,
    val rules: List<RuleJson>,
    val payees: List<PayeeJson> = emptyList(),
)
