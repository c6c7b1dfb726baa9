package com.drademex.app.budgets

import com.drademex.app.fayalink.FayaLinkStore
import com.drademex.app.fayalink.PaymentCategories

/**
 * Everything category matching depends on beyond the payment's own letters,
 * gathered once per read rather than once per payment.
 */
class CategoryLookup(private val categories: FayaLinkStore) {

    /**
     * The store is read once for the whole batch: one choices lookup across all client ids, plus
     * phone categories and remembered ones.
     */
    fun snapshot(payments: Collection<LedgerPayment>): Categories = Categories(
        choices = categories.choices(payments.map { it.clientId }),
        payments = PaymentCategories(categories.phoneCategories(), categories.remembered()),
    )

    /**
     * Answers reflect the store as it was at snapshot time. A payment counts as hand-chosen
     * exactly when its client id has an entry in choices.
     */
    class Categories(
        private val choices: Map<String, Long?>,
        private val payments: PaymentCategories,
    ) {
        /** The category [payment] falls under, or null. */
        fun categoryOf(payment: LedgerPayment): Long? = payments.categoryOf(
            chosen = payment.clientId in choices,
            choice = choices[payment.clientId],
            reference = payment.reference,
            direction = payment.direction.wire,
            counterparty = FayaLinkStore.counterpartyKey(
                payment.counterpartyNumber,
                payment.counterpartyName,
            ),
            ruleCategory = payment.ruleCategory,
            payeeCategory = payment.payeeCategory,
        )
    }
}
