/*
 * Picks the carriers whose senders match the address, ignoring case. It narrows them to the
 * providers of the accounts that accountsForSms keeps for the subscription. Each remaining
 * carrier's reader parses the body, and every payment reading is paired with the accounts that
 * accountsForPayment matches.
 */
@file:JvmName("CaptureKt")

package com.drademex.app.fayalink

import java.time.Instant

// Reads the payments an SMS from `address` carries, one per account it may belong to.
fun readPayments(
    snapshot: RulesSnapshot,
    rules: Map<String, CarrierReader>,
    address: String,
    sentAt: Instant,
    body: String,
    subscriptionId: Int?,
): List<ReadPayment> {
    val carriers = snapshot.carriers.filter { carrier ->
        carrier.senders.any { sender -> sender.equals(address, ignoreCase = true) }
    }
    val served = carriers.flatMap { carrier ->
        snapshot.accounts.filter { it.providerId == carrier.id }
    }
    val candidates = accountsForSms(subscriptionId, served)
        .map { it.providerId }
        .toSet()
    // Carriers whose reading is not a Payment contribute nothing.
    return carriers
        .filter { it.id in candidates }
        .flatMap { carrier ->
            val reading = rules.getValue(carrier.id).read(body) as? SmsReading.Payment
                ?: return@flatMap emptyList()
            val fields = PaymentFields.of(reading, sentAt, address, body)
            // One SMS can yield several ReadPayments when more than one account matches.
            accountsForPayment(subscriptionId, served, carrier.id, fields.account)
                .map { ReadPayment(carrier, it, fields) }
        }
}
