package com.drademex.app.budgets

import java.time.Instant

/** A budget period: from [start] up to, but not including, [end]. */
data class PeriodRange(val start: Instant, val end: Instant)
