package com.drademex.app.fayalink

/**
 * One payee: a [match] template that decides whether a counterparty belongs
 * to it, plus a [category] id to classify the txn when it does. An optional
 * [direction] further restricts the match to txns of that direction.
 */
class Payee(private val match: SmsTemplate, val category: String, private val direction: String?) {
    /**
     * True when the txn [type] fits the payee's direction (if any) and the
     * normalized [counterparty] matches the template.
     */
    fun matches(counterparty: String, type: String): Boolean =
        (direction == null || direction == Rows.direction(type)) &&
            match.values(normalizeSms(counterparty)) != null

    companion object {
        /**
         * Parses the match template once here, so each matches call reuses it; a missing direction
         * stays null, which lets the payee match txns of either direction.
         */
        fun of(json: PayeeJson): Payee =
            Payee(
                match = SmsTemplate.parse(json.match),
                category = json.category,
                direction = json.direction,
            )
    }
}
