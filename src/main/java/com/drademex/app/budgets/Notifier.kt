/*
 * A fun interface, so a lambda can serve as notify, which gets a budget, threshold, spent amount,
 * period range, current instant, zone and privacy flag.
 */
package com.drademex.app.budgets

import java.time.Instant
import java.time.ZoneId

fun interface Notifier {
    fun notify(
        budget: Budget,
        threshold: Int,
        spent: Long,
        range: PeriodRange,
        now: Instant,
        zone: ZoneId,
        privacy: Boolean,
    )
}
