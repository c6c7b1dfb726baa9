package com.drademex.app.budgets

import com.drademex.app.fayalink.CarrierRules
import com.drademex.app.fayalink.RulesSnapshot
import java.time.Instant

/**
 * Tracks spending from a bank's own messages by reading the inbox.
 *
 * Nothing here depends on Android: the inbox is an [Inbox], the rules a
 * provider, and the recorder a [Recorder].
 */
class InboxCatchUp(
    private val recorder: Recorder,
    private val snapshot: () -> RulesSnapshot?,
    private val inbox: Inbox,
) {
    /** Hash of the current rules, or null when there are none. */
    fun rules(): String? = snapshot()?.rulesHash()

    /** Hash of the current accounts, or null when there are no rules. */
    fun accounts(): String? = snapshot()?.accountsHash()

    /**
     * Reads messages from every known carrier sender since [since] and
     * records them; with no senders there is nothing to read.
     */
    fun run(since: Instant): List<LedgerPayment> {
        // Senders from every carrier are merged and deduplicated. No rules snapshot means no
        // senders.
        val senders = snapshot()?.carriers?.flatMap { rules: CarrierRules -> rules.senders }?.distinct()
            ?: emptyList()
        // The inbox is never queried when there is no one to read from.
        if (senders.isEmpty()) {
            return emptyList()
        }
        // Returns whatever the recorder produced from those messages.
        return recorder.record(inbox.since(senders, since))
    }
}
