/*
 * Steps a Vodafone USSD menu through a cash withdrawal from an agent: menu options 2 and 1, then
 * the till number, amount and PIN taken from the manager. Each onResponse call matches one
 * expected screen phrase for the current step and fails the session otherwise. state advances
 * after every call, and onEnd reads hasSucceeded to pick success or failure.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.VodaManager

class VodaAgentCashOut(manager: VodaManager) : BaseFlow<VodaManager>(manager) {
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
                if (Regex("1 From Agent").find(message) != null) manager.iussdApi.respond("1")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            2 -> {
                if (Regex("Enter till no").find(message) != null) {
                    // The till number is sent from the manager as is, with no check here.
                    manager.iussdApi.respond(manager.tillNumber)
                } else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            3 -> {
                if (Regex("Enter amount").find(message) != null) manager.iussdApi.respond(manager.amount)
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            4 -> {
                // This matches a capital "Enter PIN", unlike the lowercase prompt in the ATM flow,
                // and Regex matching is case-sensitive.
                if (Regex("Enter PIN").find(message) != null) {
                    manager.iussdApi.respond(manager.pinCode)
                    // The flag is set as soon as the PIN is sent, so onEnd reports success for
                    // whatever end message follows.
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

    /**
     * Session errors always carry the title "Error", apart from the "Failed" outcome chosen in
     * onEnd.
     */
    override fun onFailed(message: String?) = manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Error", "message" to message))
}
