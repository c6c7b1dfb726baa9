/*
 * Buys airtime for another number through seven screens: Airtime, Airtime again, Others, the
 * amount, the mobile number, the same number repeated, then the PIN. Each onResponse call matches
 * the screen for the current state, replies with a choice or a manager value, and advances state.
 * A mismatch calls fail instead. onEnd reports success only when complete is set and the closing
 * text contains " payment made ".
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.MTNManager

class MTNBuyAirtime(manager: MTNManager): BaseFlow<MTNManager>(manager) {

    private var state = 0
    private var complete = false

    override fun onResponse(message: String) {

        when (state) {
            0 -> {

                manager.channel.invokeMethod("responseReceived", mapOf<String, Any>())

                if (Regex("3\\) Airtime").find(message) != null) {
                    manager.iussdApi.respond("3")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                // This is the same label as the first menu but numbered 1), so state 1 expects the
                // submenu entry.
                if (Regex("1\\) Airtime").find(message) != null) {
                    manager.iussdApi.respond("1")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                if (Regex("2\\) Others").find(message) != null) {
                    manager.iussdApi.respond("2")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                if (Regex("Enter Amount").find(message) != null) {
                    manager.iussdApi.respond(manager.amount)
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            4 -> {
                if (Regex("Enter Mobile Number").find(message) != null) {
                    // The amount is requested before the number on this menu, so the order of
                    // states 3 and 4 matters.
                    manager.iussdApi.respond(manager.phone)
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            5 -> {
                if (Regex("Repeat Mobile Number").find(message) != null) {
                    // The same manager.phone value is sent to both number prompts, so they match
                    // each other.
                    manager.iussdApi.respond(manager.phone)
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            6 -> {
                if (Regex("Enter MM PIN").find(message) != null) {
                    // The flag records only that the PIN was sent. Success is decided in onEnd
                    // from the closing text.
                    complete = true
                    manager.iussdApi.respond(manager.pinCode)
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }

            else -> {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
        }

        // Seven states are handled, so a response at state 7 or later reaches else and calls fail.
        state += 1
    }

    override fun onEnd(message: String) {

        // The spaces around the phrase require "payment made" to appear as separate words in the
        // closing text.
        if(complete && Regex(" payment made ").find(message) != null) {
            manager.channel.invokeMethod("ussdSessionEnded", hashMapOf<Any, Any>("title" to "Success", "message" to message))
        }
        else {
            manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any>("title" to "Failed", "message" to message))
        }
    }

    override fun onFailed(message: String?) {

        // The title Error separates failures reported here from the Failed title that onEnd uses.
        // The message may be null, hence the Any? value type.
        manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any?>("title" to "Error", "message" to message))
    }
}
