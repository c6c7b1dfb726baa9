/*
 * Runs a USSD session that sends mobile money to a number on another network, answering one screen
 * per onResponse call. A step counter chooses which text each screen must contain and what reply
 * to send. Step 2 checks the caller's regex against the network list and sends option, so one
 * class can cover several target networks. A mismatch at any step goes to iussdApi.fail. onEnd
 * reports success only when the last step set complete and the ending message confirms the
 * transfer.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.MTNManager

/**
 * The regex and option are used only at step 2, where option is sent when regex is found in the
 * network list.
 */
class MTNSendOther(
    manager: MTNManager,
    private val regex: Regex,
    private val option: String

) : BaseFlow<MTNManager>(manager) {
    private var state = 0
    /**
     * Becomes true only after the "You have sent" screen at step 8.
     */
    private var complete = false

    override fun onResponse(message: String) {
        when (state) {
            0 -> {
                // The channel hears about the first screen only.
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                if (Regex("1\\) Transfer Money").find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if (Regex("5\\) Other Networks").find(message) != null) {
                    manager.iussdApi.respond("5")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                // find needs to match only somewhere in the screen, so the pattern does not have
                // to cover the whole menu.
                if (regex.find(message) != null) {
                    manager.iussdApi.respond(option)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                if (Regex("Enter mobile number").find(message) != null) {
                    manager.iussdApi.respond(manager.phone)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            4 -> {
                if (Regex("Confirm Mobile Number").find(message) != null) {
                    manager.iussdApi.respond(manager.phone)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            5 -> {
                if (Regex("Enter Amount to Transfer").find(message) != null) {
                    manager.iussdApi.respond(manager.amount)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            6 -> {
                if (Regex("Enter Reference ID").find(message) != null) {
                    manager.iussdApi.respond(manager.reference)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            7 -> {
                // The pattern includes a leading space, so the text must have a space in front of
                // it to match.
                if (Regex(" Enter MM PIN").find(message) != null) {
                    manager.iussdApi.respond(manager.pinCode)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            8 -> {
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

        // The counter also advances after fail, so each call checks a different step. Beyond step
        // 8, every screen is rejected.
        state++
    }

    override fun onEnd(message: String) {
        // Both conditions are needed. A session that ends before step 8, or with other text, is
        // reported with the title "Failed".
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
        // Every failure is sent as "ussdSessionFailed" with the title "Error".
        manager.channel.invokeMethod(
            "ussdSessionFailed", hashMapOf(
                "title" to "Error",
                "message" to message,
            )
        )
    }
}
