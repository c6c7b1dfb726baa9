package com.drademex.app.budgets

/** Money moved in the period, both ways. */
data class InOut(val moneyIn: Long, val moneyOut: Long)
