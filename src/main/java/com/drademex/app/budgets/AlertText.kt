package com.drademex.app.budgets

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * User-facing wording for a budget alert.
 * Period-aware: "this week" vs "this month"; on-track days-left keys off the current period's end;
 * exceeded names the reset day (weekday for weekly, day and short month for monthly). Privacy mode
 * withholds every amount.
 */
object AlertText {
    /** Minor units to a 2-decimal string with thousands separators; whole amounts print bare. */
    fun amount(minor: Long): String {
        // 123456 gives "1,234.56" and 500 gives "5". Locale.US fixes the comma grouping and the
        // dot.
        val whole = String.format(Locale.US, "%,d", minor / 100)
        val frac = minor % 100
        return if (frac == 0L) whole else String.format(Locale.US, "$whole.%02d", frac)
    }

    fun title(budget: Budget, threshold: Int, spent: Long): String {
        if (threshold >= 100) return "${budget.name} is used up"
        // Integer division truncates, so 7999 of 10000 shows 79%.
        val pct = spent * 100 / budget.limit
        return "${budget.name} is at $pct%"
    }

    fun text(budget: Budget, threshold: Int, spent: Long, range: PeriodRange, now: Instant, zone: ZoneId, privacy: Boolean): String {
        // Returns before any amount is formatted.
        if (privacy) return "Amounts hidden. Open PennyPouch to see them."
        val head = "${budget.currency} ${amount(spent)} of ${amount(budget.limit)}"
        // Every period other than Weekly reads as "this month".
        val noun = if (budget.period is Period.Weekly) "this week" else "this month"
        if (threshold < 100) {
            val d = daysLeft(now, range)
            return "$head spent. ${budget.currency} ${amount(budget.limit - spent)} left for $d ${if (d == 1L) "day" else "days"}."
        }
        // The reset day is read in the given zone.
        val end = range.end.atZone(zone)
        val resets =
            if (budget.period is Period.Weekly) end.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
            else "${end.dayOfMonth} ${end.month.getDisplayName(TextStyle.SHORT, Locale.ENGLISH)}"
        // Spending exactly the limit adds no "over" clause.
        val over = if (spent > budget.limit) ", ${budget.currency} ${amount(spent - budget.limit)} over" else ""
        return "$head $noun$over. Resets $resets."
    }

    // Whole days left in the period, rounding up, minimum one.
    private fun daysLeft(now: Instant, range: PeriodRange): Long {
        val secs = Duration.between(now, range.end).seconds
        // With 36 hours left, (129600 + 86399) / 86400 = 2. At or past the end this still gives 1.
        return maxOf(1L, (secs + 86399) / 86400)
    }
}
