package com.drademex.app.fayalink

/** What reading a single SMS against the synced rules produced. */
sealed interface SmsReading {
    /**
     * Matched a payment shape; [fields] are the extracted values keyed by field name.
     * [ruleCategory] is the matching rule's category, null when it has none. [payeeCategory] is
     * the category of the payee the counterparty resolved to; null when no payee matched.
     */
    data class Payment(
        val type: String,
        val fields: Map<String, String>,
        val ruleCategory: String? = null,
        val payeeCategory: String? = null,
    ) : SmsReading

    /** Matched a silenced pattern. */
    data object Ignored : SmsReading

    /** Not a payment by any rule. */
    data object Unrecognized : SmsReading
}
