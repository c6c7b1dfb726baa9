/*
 * Buys airtime for an AirtelTigo number by stepping through six screens: menu option 2, option 1,
 * option 2, then the recipient from manager.phone, the amount and the PIN. state indexes the
 * expected screen and rises on every response, and any screen without its expected text ends the
 * session through fail. onEnd needs both complete and " successful" in the closing text to report
 * success, so a session that reached the PIN prompt but closed with other text is reported as
 * failed. onFailed forwards errors with the title "Error".
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.ATigoManager

class ATigoBuyAirtimeATigo(manager: ATigoManager) : BaseFlow<ATigoManager>(manager) {
    private var state = 0
    private var complete = false

    override fun onResponse(message: String) {

        when (state) {
            0 -> {
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                if (Regex("2.Buy Airtime/Data").find(message) != null) {
                    manager.iussdApi.respond("2")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if (Regex("1.Buy Airtime").find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                // Answers 2 only when the screen contains "2.AirtelTigo number"; the dot matches
                // any character.
                if (Regex("2.AirtelTigo number").find(message) != null) {
                    manager.iussdApi.respond("2")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                if (Regex("Enter recipient's number").find(message) != null) {
                    manager.iussdApi.respond(manager.phone)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            4 -> {
                if (Regex("Enter Amount").find(message) != null) {
                    manager.iussdApi.respond(manager.amount)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            5 -> {
                if (Regex("Enter PIN ").find(message) != null) {
                    complete = true
                    manager.iussdApi.respond(manager.pinCode)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            else -> {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
        }

        state += 1

    }

    override fun onEnd(message: String) {
        // The leading space means "successful" must follow a space: "was successful" matches,
        // "Unsuccessful" does not.
        if (complete && Regex(" successful").find(message) != null) {
            manager.channel.invokeMethod(
                "ussdSessionEnded", hashMapOf(
                    "title" to "Success",
                    "message" to message
                )
            )
        } else {
            manager.channel.invokeMethod(
                "ussdSessionFailed", hashMapOf(
                    "title" to "Failed",
                    "message" to message
                )
            )
        }
    }

    override fun onFailed(message: String) {
        manager.channel.invokeMethod(
            "ussdSessionFailed", hashMapOf(
                "title" to "Error",
                "message" to message
            )
        )
    }
}
