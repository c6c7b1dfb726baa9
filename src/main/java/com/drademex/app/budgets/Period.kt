/*
 * Sealed budget period, weekly from a start weekday or monthly from a day that currentPeriod
 * clamps to the month's length.
 */
package com.drademex.app.budgets

import java.time.DayOfWeek

sealed interface Period {
    data class Weekly(val start: DayOfWeek) : Period
    data class Monthly(val day: Int) : Period
}
