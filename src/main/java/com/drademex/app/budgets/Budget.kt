package com.drademex.app.budgets

import java.time.DayOfWeek
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A budget: [limit] minor units of [currency] to spend on a [kind] of [target] within a
 * [period].
 */
data class Budget(
    val id: Long,
    val kind: Kind,
    val target: String?,
    /** Minor units. */
    val limit: Long,
    val currency: String,
    val period: Period,
    val name: String,
    val alert: Boolean,
) {
    init {
        // Limits run from 1 to 99,999,999 minor units; zero and negative limits are rejected.
        require(limit in 1 until 100_000_000L) { "limit out of range" }
        // Only the monthly day is range-checked here; a weekly start is already a DayOfWeek.
        if (period is Period.Monthly) require(period.day in 1..31) { "day out of range" }
        if (kind != Kind.ALL) requireNotNull(target) { "target is missing" }
        // A category target must parse as a Long id, so "12" passes and "food" throws.
        if (kind == Kind.CATEGORY) requireNotNull(target?.toLongOrNull()) {
            "category target is not an id"
        }
    }

    /**
     * Flat serialized form of a budget: the period is written as its name plus a start value
     * (day of week for weekly, day of month for monthly).
     */
    @Serializable
    private data class Wire(
        val id: Long,
        val kind: String,
        val target: String?,
        val limit: Long,
        val currency: String,
        val period: String,
        val start: Int,
        val name: String,
        val alert: Boolean,
    )

    fun toJson(): String {
        val periodName = when (period) { is Period.Weekly -> "weekly"; is Period.Monthly -> "monthly" }
        /**
         * The weekly start is written as DayOfWeek.value, 1 for Monday to 7 for Sunday, and
         * fromJson reads it back with DayOfWeek.of.
         */
        val start = when (period) { is Period.Weekly -> period.start.value; is Period.Monthly -> period.day }
        return json.encodeToString(Wire.serializer(), Wire(id, kind.wire, target, limit, currency, periodName, start, name, alert))
    }

    companion object {
        // Writes defaults and explicit nulls.
        private val json = Json { encodeDefaults = true; explicitNulls = true }

        /** Reads text written by [toJson]; any period other than "weekly" is read as monthly. */
        fun fromJson(text: String): Budget {
            val w = json.decodeFromString(Wire.serializer(), text)
            val period = when (w.period) {
                "weekly" -> Period.Weekly(DayOfWeek.of(w.start))
                "monthly" -> Period.Monthly(w.start)
                else -> Period.Monthly(w.start)
            }
            // Building the Budget runs the init checks, so stored text with an out-of-range limit
            // or day throws.
            return Budget(w.id, Kind.of(w.kind), w.target, w.limit, w.currency, period, w.name, w.alert)
        }
    }
}
