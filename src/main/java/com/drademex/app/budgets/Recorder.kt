package com.drademex.app.budgets

/**
 * Records the payments a batch of inbox messages carries.
 */
fun interface Recorder {
    /**
     * The payments newly recorded from [messages]. Null messages mean the inbox could not be
     * read, which records nothing.
     */
    fun record(messages: List<InboxSms>?): List<LedgerPayment>
}
