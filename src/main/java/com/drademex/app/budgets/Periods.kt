package com.drademex.app.budgets

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * The budget period containing [now], in [zone]. Weekly windows are 7 days from
 * the most recent start day (or today). Monthly days clamp to the month length:
 * day 31 in April → Apr 30, in February → 28/29, every month.
 */
fun currentPeriod(budget: Budget, now: Instant, zone: ZoneId): PeriodRange {
    val today = now.atZone(zone).toLocalDate()
    val (start, end) = when (val period = budget.period) {
        is Period.Weekly -> {
            val s = today.with(TemporalAdjusters.previousOrSame(period.start))
            s to s.plusWeeks(1)
        }
        is Period.Monthly -> {
            val month = YearMonth.from(today)
            var s = startIn(month, period.day)
            // Before this month's start day, the period began last month: day 15 on Mar 10 gives
            // Feb 15–Mar 15.
            if (today < s) s = startIn(YearMonth.from(today).minusMonths(1), period.day)
            // The end clamps separately: day 31 starting Feb 28 ends Mar 31.
            s to startIn(YearMonth.from(s).plusMonths(1), period.day)
        }
    }
    // Both bounds are local midnights, so a DST change can alter a period's length.
    return PeriodRange(
        start = start.atStartOfDay(zone).toInstant(),
        end = end.atStartOfDay(zone).toInstant(),
    )
}

private fun startIn(month: YearMonth, day: Int): LocalDate =
    month.atDay(minOf(day, month.lengthOfMonth()))
