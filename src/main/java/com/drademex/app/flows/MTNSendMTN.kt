/*
 * Runs a USSD menu session that sends mobile money to a phone number on the same network and
 * reports the outcome over manager.channel. onResponse is a step machine: each screen is checked
 * against the text expected at the current step, and the matching reply is sent through iussdApi.
 * A reply is either a menu choice or one of the manager's phone, amount, reference or pinCode
 * values. A screen that does not match is passed to iussdApi.fail. The complete flag lets onEnd
 * tell a confirmed transfer apart from any other session end.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.MTNManager

class MTNSendMTN(manager: MTNManager) : BaseFlow<MTNManager>(manager) {
    /**
     * Index of the screen expected next. It starts at 0 and goes up once per onResponse call,
     * except during paging at step 6.
     */
    private var state = 0
    /**
     * Set only at step 7, when the "You have sent" screen arrives.
     */
    private var complete = false

    override fun onResponse(message: String) {
        when (state) {
            0 -> {
                // Only the first screen tells the channel that the USSD service has answered.
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                if (Regex("1\\) Transfer Money").find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if (Regex("1\\) MoMo User").find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                if (Regex("Enter mobile number").find(message) != null) {
                    manager.iussdApi.respond(manager.phone)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                if (Regex("Confirm Number").find(message) != null) {
                    // The same manager.phone value answers the confirmation, so both entries
                    // always agree.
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
                if (Regex("Enter Reference").find(message) != null) {
                    manager.iussdApi.respond(manager.reference)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            6 -> {
                val hasNextPage = Regex("for next page").find(message) !== null

                // Page through the listing without advancing the state
                if (hasNextPage) {
                    // Sending "#" asks for the next page, and returning here skips state++. For
                    // example, a listing three pages long takes two "#" replies before step 6
                    // meets the PIN prompt.
                    manager.iussdApi.respond("#")
                    return
                }

                if (Regex("Enter MM PIN").find(message) != null) {
                    manager.iussdApi.respond(manager.pinCode)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            7 -> {
                if (Regex("You have sent").find(message) != null) {
                    complete = true
                    manager.iussdApi.end(message)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            else -> {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
        }

        // This also runs after a failed match, so any later screen is checked against the next
        // step. Past step 7, every screen falls to the else branch.
        state++
    }

    override fun onEnd(message: String) {
        // Success needs both the flag from step 7 and the confirmation text in the ending message.
        // An earlier end, or one with other text, is reported with the title "Failed".
        if (complete && Regex("You have sent").find(message) !== null) {
            manager.channel.invokeMethod(
                "ussdSessionEnded", hashMapOf(
                    "title" to "Success",
                    "message" to message,
                )
            )
        } else {
            manager.channel.invokeMethod(
                "ussdSessionFailed", hashMapOf(
                    "title" to "Failed",
                    "message" to message,
                )
            )
        }
    }

    override fun onFailed(message: String) {
        // Every failure is reported with the title "Error", unlike the "Failed" title that onEnd
        // uses.
        manager.channel.invokeMethod(
            "ussdSessionFailed", hashMapOf(
                "title" to "Error",
                "message" to message,
            )
        )
    }
}
