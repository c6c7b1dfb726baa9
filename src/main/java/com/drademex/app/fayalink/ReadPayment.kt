/*
 * Pairs one PhoneAccount with its carrier rules and payment fields as a single value.
 */
package com.drademex.app.fayalink

data class ReadPayment(val carrier: CarrierRules, val account: PhoneAccount, val fields: PaymentFields)
