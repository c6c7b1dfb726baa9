package com.drademex.app.budgets

import java.time.Instant
import java.time.ZoneId

/**
 * The alert rule, run with a batch of new payments. Walks every budget in the store; for a batch
 * with no activity in scope (spending.covered is empty) it posts nothing. Otherwise it computes that
 * scope's CURRENT period spend and fires only crossings never marked before. A fresh window is a
 * new period key, so it may warn again.
 */
class Alerts(
    private val store: BudgetStore,
    private val spending: Spending,
    private val notifier: Notifier,
    private val privacy: () -> Boolean,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {
    fun check(newPayments: List<LedgerPayment>, now: Instant) {
        val zone = zone()
        for (budget in store.budgets()) {
            if (!budget.alert) continue
            // Payments outside this budget's scope never trigger it, however high its spend.
            if (spending.covered(budget, newPayments).isEmpty()) continue

            // The period comes from now, not from the payment dates.
            val range = currentPeriod(budget, now, zone)
            val spent = spending.spent(budget, range)
            // Markers are keyed by period start, so a new period can warn again.
            val key = range.start

            if (spent >= budget.limit) {
                // At or over the limit: fire exceeded once per period. When it fires, mark 80 too
                // so the 80 warning cannot fire after it; if 100 is already marked, fire nothing.
                if (store.markAlerted(budget.id, key, 100)) {
                    // This is marked even though only 100 fires.
                    store.markAlerted(budget.id, key, 80)
                    notifier.notify(budget, 100, spent, range, now, zone, privacy())
                }
            } else if (spent * 100 >= budget.limit * 80 && store.markAlerted(budget.id, key, 80)) {
                // strictly under the limit and 80 not yet marked: the 80 crossing fires.
                notifier.notify(budget, 80, spent, range, now, zone, privacy())
            }
        }
    }
}
