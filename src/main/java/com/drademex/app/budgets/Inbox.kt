package com.drademex.app.budgets

import java.time.Instant

/**
 * The payment messages in a device's inbox.
 */
interface Inbox {
    /**
     * Messages from [senders] received since [from], or null when the inbox may not be read.
     */
    fun since(senders: List<String>, from: Instant): List<InboxSms>?
}
