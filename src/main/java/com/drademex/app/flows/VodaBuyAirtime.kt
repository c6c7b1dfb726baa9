/*
 * Steps a Vodafone USSD menu through buying airtime for another Vodafone number: menu options 3,
 * 1, 2 and 1, then the phone number, amount and PIN taken from the manager. Each onResponse call
 * checks the screen for one phrase tied to the current step, then answers it or fails the session,
 * and then advances state. The flag read by onEnd is set once the PIN has been sent.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.VodaManager

class VodaBuyAirtime(manager: VodaManager) : BaseFlow<VodaManager>(manager) {
    private var hasSucceeded = false
    private var state = 0

    override fun onResponse(message: String) {
        when (state) {
            0 -> {
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                // Option 3 on the main menu opens a submenu whose first entry is also labelled Buy
                // Airtime, which step 1 matches.
                if (Regex("3 Buy Airtime").find(message) != null) manager.iussdApi.respond("3")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            1 -> {
                if (Regex("1 Buy Airtime").find(message) != null) manager.iussdApi.respond("1")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            2 -> {
                if (Regex("2 Other Vodafone").find(message) != null) manager.iussdApi.respond("2")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            3 -> {
                if (Regex("1 To enter recipient").find(message) != null) manager.iussdApi.respond("1")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            4 -> {
                if (Regex("Enter phone no").find(message) != null) manager.iussdApi.respond(manager.phone)
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            5 -> {
                if (Regex("Enter Amount").find(message) != null) manager.iussdApi.respond(manager.amount)
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            6 -> {
                // "Buy Airtime" also appears on the earlier menus, so state, not the text,
                // identifies this as the PIN screen.
                if (Regex("Buy Airtime").find(message) != null) {
                    manager.iussdApi.respond(manager.pinCode)
                    hasSucceeded = true
                }
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            else -> manager.iussdApi.fail("Unexpected Response:\n\n${message}")
        }
        // Moves to the next step even after fail, so responses after step 6 go to the else branch.
        state++
    }

    override fun onEnd(message: String) {
        if (hasSucceeded) manager.channel.invokeMethod("ussdSessionEnded", hashMapOf("title" to "Success", "message" to message))
        else manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Failed", "message" to message))
    }

    override fun onFailed(message: String?) = manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Error", "message" to message))
}
