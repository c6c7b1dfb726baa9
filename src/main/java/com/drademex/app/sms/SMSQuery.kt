package com.drademex.app.sms

/**
 * What [SMSPlugin.querySMS] reads: one box, narrowed to one thread, one address or any of several
 * when those are set, and paged over its newest-first rows from [start] for at most [count].
 */
class SMSQuery private constructor(
    val type: SMSType,
    val start: Int,
    val count: Int?,
    val threadId: Int?,
    val address: String?,
    /** Null reads every address; an empty list matches none. */
    val addresses: List<String>?,
) {
    /** Starts as the whole inbox; each setter narrows it. */
    class Builder {
        private var type = SMSType.Inbox
        private var start = 0
        private var count: Int? = null
        private var threadId: Int? = null
        private var address: String? = null
        private var addresses: List<String>? = null

        fun smsType(type: SMSType) = apply { this.type = type }

        /** The first row wanted, counted from 0 at the newest message. */
        fun setStart(start: Int) = apply { this.start = start }

        fun count(count: Int) = apply { this.count = count }

        fun setThreadId(threadId: Int) = apply { this.threadId = threadId }

        fun setAddress(address: String) = apply { this.address = address }

        fun setAddresses(addresses: List<String>) = apply { this.addresses = addresses }

        fun build() = SMSQuery(type, start, count, threadId, address, addresses)
    }
}
