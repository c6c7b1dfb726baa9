package com.drademex.app.fayalink

// The compiled rules and payees of one carrier, ready to read messages.
class CarrierReader(
    private val rules: List<SmsRule>,
    private val payees: List<Payee>,
) {
    fun read(body: String): SmsReading = readSms(body, rules, payees)

    companion object {
        // Compiles every rule and payee once, so read() reuses them for each message.
        fun of(carrier: CarrierRules) = CarrierReader(
            carrier.rules.map(SmsRule::of),
            carrier.payees.map(Payee::of),
        )
    }
}
