package com.drademex.app.budgets

/** One budget, its period range and what was spent in it. */
data class BudgetView(val budget: Budget, val range: PeriodRange, val spent: Long)
