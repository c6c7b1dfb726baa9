/*
 * Steps a Vodafone USSD menu through a cash withdrawal at an ATM by choosing option 2 twice and
 * then answering the PIN prompt, with state counting the screens seen.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.VodaManager

class VodaATMCashOut(manager: VodaManager) : BaseFlow<VodaManager>(manager) {
    private var hasSucceeded = false
    private var state = 0

    override fun onResponse(message: String) {
        when (state) {
            0 -> {
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                if (Regex("2 Withdraw Cash").find(message) != null) manager.iussdApi.respond("2")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            1 -> {
                if (Regex("2 From ATM").find(message) != null) manager.iussdApi.respond("2")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            else -> {
                // The else branch covers step 2 and every later screen, so any further screen
                // containing "enter PIN" gets the PIN again; the match is case-sensitive, with a
                // lowercase "enter".
                if (Regex("enter PIN").find(message) != null) {
                    manager.iussdApi.respond(manager.pinCode)
                    // Success here means only that the PIN was sent; onEnd reports it whatever the
                    // end text says.
                    hasSucceeded = true
                } else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
        }
        state++
    }

    override fun onEnd(message: String) {
        if (hasSucceeded) manager.channel.invokeMethod("ussdSessionEnded", hashMapOf("title" to "Success", "message" to message))
        else manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Failed", "message" to message))
    }

    override fun onFailed(message: String?) = manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Error", "message" to message))
}
