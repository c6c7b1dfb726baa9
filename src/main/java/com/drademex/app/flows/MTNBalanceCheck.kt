/*
 * Opens My Wallet, chooses Check Balance and answers the PIN prompt, then reads the balance from
 * the text the session ends with. onResponse moves through the screens by state and sets complete
 * at the PIN step. onEnd sends networkBalance with the captured amount, or sends
 * ussdSessionFailed.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.MTNManager

class MTNBalanceCheck(manager: MTNManager): BaseFlow<MTNManager>(manager) {

    private var state = 0
    private var complete = false

    override fun onResponse(message: String) {

        when (state) {
            0 -> {

                manager.channel.invokeMethod("responseReceived", mapOf<String, Any>())

                if (Regex("6\\) My Wallet").find(message) != null) {
                    manager.iussdApi.respond("6")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if (Regex("1\\) Check Balance").find(message) != null) {
                    manager.iussdApi.respond("1")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                if (Regex("Enter MM PIN").find(message) != null) {
                    // complete only records that the PIN was sent. onEnd also requires the balance
                    // text.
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

        state += 1
    }

    override fun onEnd(message: String) {

        // (.*) stops at the end of the line, since the dot does not match a newline. For example,
        // "Available Balance: GHS 12.50\nFee" gives "12.50".
        val result = Regex("Available Balance: GHS (.*)").find(message)
        if(complete && result != null) {
            // Group 1 is not optional, so once result is non-null its value is present and the !!
            // cannot throw.
            manager.channel.invokeMethod("networkBalance", hashMapOf<Any, Any>("currency" to "GHS", "balance" to result.groups[1]!!.value))
        }
        else {
            manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any>("title" to "Failed", "message" to message))
        }
    }

    override fun onFailed(message: String?) {

        manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any?>("title" to "Error", "message" to message))
    }
}
