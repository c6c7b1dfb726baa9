/*
 * Buys airtime for a number on another network, where the network choice on the fourth screen is
 * not fixed but given by the constructor. Screens are checked in a fixed order by state, which
 * rises on each response, and any mismatch calls fail. Here the amount is asked before the mobile
 * number, the reverse of the AirtelTigo airtime flow. onEnd needs complete and the text " received
 * " in the closing message to report success; otherwise it reports failure.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.ATigoManager

/**
 * regex is the text that must appear on the network screen and option is the reply sent when it
 * does; find means regex only has to occur somewhere in the screen, and option is sent unchanged.
 */
class ATigoBuyAirtimeOther(manager: ATigoManager, private val regex: Regex, private val option: String) : BaseFlow<ATigoManager>(manager) {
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
                if (Regex("3.Other Networks").find(message) != null) {
                    manager.iussdApi.respond("3")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                if (regex.find(message) != null) {
                    manager.iussdApi.respond(option)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            4 -> {
                // Matching is case-sensitive and both spaces are required, so the "Enter Amount"
                // prompt used by the other flows would not match here.
                if (Regex(" enter amount ").find(message) != null) {
                    manager.iussdApi.respond(manager.amount)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            5 -> {
                if (Regex("Enter Mobile ").find(message) != null) {
                    manager.iussdApi.respond(manager.phone)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            6 -> {
                if (Regex("Enter PIN").find(message) != null) {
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

        // Incremented unconditionally, so after the PIN step a seventh response falls to the else
        // branch and fails.
        state += 1

    }

    override fun onEnd(message: String) {
        if (complete && Regex(" received ").find(message) != null) {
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
