package com.drademex.app.budgets

import java.time.Instant

/**
 * The payment messages in a device's inbox.
 */
interface Inbox {
    /**
     * Messages from [senders] received since [from].
     */
    fun since(senders: List<String>, from: Instant): List<InboxSms>
}
