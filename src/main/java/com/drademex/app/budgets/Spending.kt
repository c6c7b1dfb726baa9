package com.drademex.app.budgets

import kotlin.Pair
import kotlin.math.max
import kotlin.math.min

/**
 * Totals a budget by reading it back out of the payment ledger. The budget itself stores no
 * running balance, so a row that is deleted or amended elsewhere is reflected here on the next
 * read.
 */
class Spending(
    private val store: BudgetStore,
    private val lookup: CategoryLookup,
) {

    /**
     * What the target has cost in the period.
     *
     * The charge and the fee are summed together, so someone sending 1,000 with a 10-naira fee
     * uses 1,010 of their budget rather than 1,000.
     *
     * Money that came back from a counterparty that was paid in the period reduces it. The result
     * never goes below zero.
     */
    fun spent(budget: Budget, range: PeriodRange): Long {
        val (charges, inflows) = counted(budget, range)
        val out = charges.sumOf { it.amount + it.fee }
        val back = inflows.sumOf { it.amount }
        // Inflows are capped at what was paid to the same counterparty, never the fee, so a 1,000
        // charge with a 10 fee refunded 1,500 leaves 1,010 - 1,000 = 10.
        return max(0L, out - back)
    }

    /**
     * Money in and money out for a set of accounts in the range.
     *
     * Outflow is amount plus fee; inflow is the amount alone.
     */
    fun totals(accountKeys: Set<String>, range: PeriodRange): InOut {
        val rows = store.payments(range.start, range.end).filter { it.accountKey in accountKeys }
        val payments = eachSmsOnce(rows)
        // NEUTRAL rows count toward neither side.
        val money_in = payments.filter { it.direction == Direction.IN }.sumOf { it.amount }
        val money_out = payments.filter { it.direction == Direction.OUT }.sumOf { it.amount + it.fee }
        return InOut(money_in, money_out)
    }

    /**
     * The rows behind [spent], newest first: the charges that counted and the inflows that netted
     * them back out.
     */
    fun countedPayments(budget: Budget, range: PeriodRange): List<LedgerPayment> {
        val (charges, inflows) = counted(budget, range)
        // Inflow rows here carry their netted amount, not the amount in the SMS.
        return (charges + inflows).sortedByDescending { it.occurredAt }
    }

    /**
     * The charges that should count, and the inflows that should net them back out, from one read
     * of the ledger so that [spent] and [countedPayments] agree about which rows were there.
     *
     * Each counterparty keeps a running total of what was paid to it. An inflow from that
     * counterparty is counted only up to what is still outstanding, and reduces it by as much.
     * Rows without a counterparty number are never paired.
     */
    private fun counted(
        budget: Budget,
        range: PeriodRange,
    ): Pair<List<LedgerPayment>, List<LedgerPayment>> {
        // Overlapping sender filters must not count one SMS twice, for refunds as well as charges.
        val inWindow = eachSmsOnce(covered(budget, store.payments(range.start, range.end)))

        val charges = inWindow.filter { it.direction == Direction.OUT }

        /** What each counterparty has been paid and not yet given back. */
        val owed = hashMapOf<String, Long>()
        val inflows = mutableListOf<LedgerPayment>()
        for (payment in inWindow) {
            // Outgoing rows without a counterparty still stay in charges; they only skip pairing.
            val who = payment.counterpartyNumber ?: continue
            when (payment.direction) {
                Direction.OUT -> {
                    val prior = owed[who] ?: 0L
                    owed[who] = prior + payment.amount
                }
                Direction.IN -> {
                    val credit = owed[who] ?: 0L
                    // An inflow seen before any payment to that counterparty, or after it is fully
                    // repaid, is dropped. Pairing follows the order the store returns rows.
                    if (credit <= 0L) continue
                    val reduce = min(credit, payment.amount)
                    owed[who] = credit - reduce
                    // The copy carries only the part that netted: 300 owed and 500 back records
                    // 300 and leaves nothing owed.
                    inflows += payment.copy(amount = reduce)
                }
                Direction.NEUTRAL -> Unit
            }
        }
        return charges to inflows
    }

    /**
     * One payment per physical SMS, keyed by the SMS id or, failing that, the client id. Two
     * senders can hold the same wallet, and a budget whose filter names both would otherwise count
     * its history twice.
     */
    private fun eachSmsOnce(payments: List<LedgerPayment>): List<LedgerPayment> {
        val seen = hashSetOf<String?>()
        val out = mutableListOf<LedgerPayment>()
        for (payment in payments) {
            // The first row per key wins and order is kept. A row with neither id keys as null, so
            // only the first such row survives.
            if (seen.add(payment.smsId ?: payment.clientId)) out += payment
        }
        return out
    }

    /**
     * The payments a target covers. The two halves of [counted] draw from the same set for
     * different sides of pairing.
     */
    fun covered(budget: Budget, payments: List<LedgerPayment>): List<LedgerPayment> {
        // Categories are only looked up for outgoing payments, and only for category budgets.
        val snapshot = if (budget.kind == Kind.CATEGORY)
            lookup.snapshot(payments.filter { it.direction == Direction.OUT })
        else null
        return payments.filter { payment -> covers(budget, payment, snapshot) }
    }

    private fun covers(
        budget: Budget,
        payment: LedgerPayment,
        categories: CategoryLookup.Categories?,
    ): Boolean = when (budget.kind) {
        // Pooled across every wallet, but never across currencies.
        Kind.ALL -> payment.currency == budget.currency
        Kind.ACCOUNT -> payment.accountKey == budget.target

        // The target is a category id stored as text.
        Kind.CATEGORY -> {
            // Only outgoing payments are matched by category; every inflow in the currency is kept
            // so it can net against a charge.
            payment.currency == budget.currency &&
                when (payment.direction) {
                    // The snapshot is built whenever the kind is CATEGORY, the only branch that
                    // reads it. A target that is not numeric text throws here.
                    Direction.OUT -> categories!!.categoryOf(payment) == budget.target?.toLong()
                    Direction.IN -> true
                    Direction.NEUTRAL -> false
                }
        }

        // Matches both directions, with no currency check.
        Kind.PERSON -> payment.counterpartyNumber == budget.target
    }
}
