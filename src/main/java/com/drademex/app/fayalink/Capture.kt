package com.drademex.app.fayalink

import java.time.Instant

// Turns an incoming SMS into queued rows for the active links whose accounts it pays.
class Capture(
    private val store: FayaLinkStore,
    private val snapshot: () -> RulesSnapshot?,
) {
    private val rules = CompiledRules()

    // Returns the number of rows enqueued.
    fun capture(address: String, body: String, receivedAt: Instant, subscriptionId: Int?): Int {
        // When two active links share an account key, only the last one gets rows.
        val active = store.activeLinks().associateBy { it.accountKey }
        // Returns before asking for a snapshot when no link is active.
        if (active.isEmpty()) return 0
        // Without a rules snapshot nothing can be read, so nothing is queued.
        val snapshot = snapshot() ?: return 0
        var enqueued = 0
        for ((carrier, account, fields) in readPayments(snapshot, rules.of(snapshot), address, receivedAt, body, subscriptionId)) {
            val link = active[account.key] ?: continue
            if (!fields.isIn(carrier.currency)) continue // other currency: skip
            val payload = Rows.build(link.carrier, link.maskedNumber, carrier.currency, fields) ?: continue
            // Counts only rows the store reports as enqueued.
            if (store.enqueue(
                    link.spaceId, link.id, payload, receivedAt.toEpochMilli(),
                    false, fields.ruleCategory, fields.payeeCategory,
                )
            ) enqueued++
        }
        return enqueued
    }
}
