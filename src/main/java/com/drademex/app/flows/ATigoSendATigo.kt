/*
 * Sends money to an AirtelTigo number: chooses option 1 twice, then answers the recipient, amount,
 * reference and PIN prompts with manager.phone, manager.amount, manager.reference and
 * manager.pinCode. state is the screen index and advances on every call to onResponse, so the
 * prompts must arrive in exactly this order. complete turns true when the PIN prompt is matched,
 * and onEnd reports success only if that happened and the closing text contains " have sent ".
 * onFailed forwards the error message with the title "Error".
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.ATigoManager

class ATigoSendATigo(manager: ATigoManager) : BaseFlow<ATigoManager>(manager) {
    private var state = 0
    private var complete = false

    override fun onResponse(message: String) {

        when (state) {
            0 -> {
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                if (Regex("1.Send Money").find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if (Regex("1.AirtelTigo").find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                // Case-sensitive: the capital R and N set this apart from "Enter recipient's
                // number" in the airtime flow.
                if (Regex("Enter Recipient's Number").find(message) != null) {
                    manager.iussdApi.respond(manager.phone)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                if (Regex("Enter Amount").find(message) != null) {
                    manager.iussdApi.respond(manager.amount)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            4 -> {
                // The trailing space means a prompt that ends right after "Reference", with
                // nothing following, does not match.
                if (Regex("Enter Reference ").find(message) != null) {
                    manager.iussdApi.respond(manager.reference)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            5 -> {
                if (Regex("Enter PIN ").find(message) != null) {
                    // Set before the PIN is sent, so onEnd still checks the closing text to tell a
                    // completed transfer from a rejected one.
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
        if (complete && Regex(" have sent ").find(message) != null) {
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
