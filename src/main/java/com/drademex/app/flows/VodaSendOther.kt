/*
 * Steps a Vodafone USSD menu through sending money to another network. The network menu line to
 * match and the option to pick are passed in as regex and option. After Send Money and Other
 * Networks, the flow opens recipient entry, gives the manager's phone, accepts the confirmation
 * screen with 1, then enters the amount and the PIN. Each step matches one screen phrase or fails,
 * and state advances after every response.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.VodaManager

/**
 * One class serves several networks: callers choose the network by the pattern checked at step 2
 * and the reply sent when it matches.
 */
class VodaSendOther(
    manager: VodaManager,
    private val regex: Regex,
    private val option: String
) : BaseFlow<VodaManager>(manager) {
    private var hasSucceeded = false
    private var state = 0

    override fun onResponse(message: String) {
        when (state) {
            0 -> {
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                if (Regex("1 Send Money").find(message) != null) manager.iussdApi.respond("1")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            1 -> {
                if (Regex("2 Other Networks").find(message) != null) manager.iussdApi.respond("2")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            2 -> {
                // This is the only step whose pattern and reply are not fixed in this class.
                if (regex.find(message) != null) manager.iussdApi.respond(option)
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            3 -> {
                if (Regex("1 To enter recipient").find(message) != null) manager.iussdApi.respond("1")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            4 -> {
                if (Regex("Enter recipient phone").find(message) != null) manager.iussdApi.respond(manager.phone)
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            5 -> {
                // Replies 1 to accept the recipient summary before the amount is asked.
                if (Regex("You have requested to send money to").find(message) != null) manager.iussdApi.respond("1")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            6 -> {
                if (Regex("Enter Amount").find(message) != null) manager.iussdApi.respond(manager.amount)
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            7 -> {
                if (Regex("Send GHS").find(message) != null) {
                    manager.iussdApi.respond(manager.pinCode)
                    // Success is recorded once the PIN goes out, and onEnd does not check the text
                    // of the end message.
                    hasSucceeded = true
                } else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            else -> manager.iussdApi.fail("Unexpected Response:\n\n${message}")
        }
        state++
    }

    override fun onEnd(message: String) {
        if (hasSucceeded) manager.channel.invokeMethod("ussdSessionEnded", hashMapOf("title" to "Success", "message" to message))
        else manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Failed", "message" to message))
    }

    override fun onFailed(message: String?) = manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Error", "message" to message))
}
