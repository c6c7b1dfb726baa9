/*
 * Walks the menus for a token-based cash-out: Financial Services, Bank Services, ATM CashOut,
 * Generate Token, then the secret code, the amount, the PIN and a final confirmation. Each
 * onResponse call matches the screen expected at the current state, replies with a choice or a
 * manager value, and advances state. A mismatch calls fail instead of replying. onEnd reports
 * success only if the confirmation screen was answered, and it does not check the closing text.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.MTNManager

class MTNATMCashOut(manager: MTNManager): BaseFlow<MTNManager>(manager) {

    private var state = 0
    private var complete = false

    override fun onResponse(message: String) {

        when (state) {
            0 -> {

                // This is sent only at state 0, so the channel hears it once per flow, before the
                // first menu is checked.
                manager.channel.invokeMethod("responseReceived", mapOf<String, Any>())

                // The parenthesis is escaped because ) is a regex metacharacter, so this matches
                // the literal label "5) Financial Services".
                if (Regex("5\\) Financial Services").find(message) != null) {
                    manager.iussdApi.respond("5")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if (Regex("1\\) Bank Services").find(message) != null) {
                    manager.iussdApi.respond("1")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                if (Regex("3\\) ATM CashOut").find(message) != null) {
                    manager.iussdApi.respond("3")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                // This menu's pattern uses an unescaped dot, which matches any character after the
                // 1.
                if (Regex("1. Generate Token").find(message) != null) {
                    manager.iussdApi.respond("1")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            4 -> {
                if (Regex("Four Digit Secret").find(message) != null) {
                    // secretCode answers the four-digit secret prompt. It is a different value
                    // from pinCode, which is sent two screens later.
                    manager.iussdApi.respond(manager.secretCode)
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            5 -> {
                if (Regex("Enter An Amount").find(message) != null) {
                    manager.iussdApi.respond(manager.amount)
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            6 -> {
                if (Regex("Enter MM PIN").find(message) != null) {
                    manager.iussdApi.respond(manager.pinCode)
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            7 -> {
                if (Regex("1\\) Yes").find(message) != null) {
                    // complete is set only here, at state 7, so a session that ends before the
                    // confirmation is reported as failed.
                    complete = true
                    manager.iussdApi.respond("1")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }

            else -> {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
        }

        // The branch order is the screen order, so a screen arriving out of order does not match
        // and calls fail.
        state += 1
    }

    override fun onEnd(message: String) {
        // Success rests only on the flag, so any closing text after the confirmation counts as
        // success.
        if (complete) {
            manager.channel.invokeMethod("ussdSessionEnded", hashMapOf<Any, Any>("title" to "Success", "message" to message))
        }
        else {
            manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any>("title" to "Failed", "message" to message))
        }
    }

    override fun onFailed(message: String?) {

        manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any?>("title" to "Error", "message" to message))
    }
}
