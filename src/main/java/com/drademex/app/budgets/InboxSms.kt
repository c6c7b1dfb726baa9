/*
 * An SMS message as plain data: sender address, body text, send instant and an optional
 * subscription id.
 */
package com.drademex.app.budgets

import java.time.Instant

data class InboxSms(
    val address: String,
    val body: String,
    val sentAt: Instant,
    val subscriptionId: Int?,
)
