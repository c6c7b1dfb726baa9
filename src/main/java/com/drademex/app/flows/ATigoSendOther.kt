/*
 * Steps through a send-money menu session one screen at a time. Each onResponse call checks the
 * screen text against the pattern expected at the current state and replies with a menu choice or
 * a value from manager, or calls fail. The state counter and the complete flag are shared with
 * onEnd, which reports success only when the PIN prompt was answered and the closing text contains
 * " have sent ".
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.ATigoManager

/**
 * regex is the pattern the second screen must match, and option is the reply sent when it matches,
 * so one class can choose different entries of that menu.
 */
class ATigoSendOther(manager: ATigoManager, private val regex: Regex, private val option: String): BaseFlow<ATigoManager>(manager) {

    private var state = 0
    private var complete = false

    override fun onResponse(message: String) {

        when (state) {
            0 -> {
                manager.channel.invokeMethod("responseReceived", mapOf<String, Any>())

                // The dot matches any single character, so both "1.Send Money" and "1)Send Money"
                // pass.
                if (Regex("1.Send Money").find(message) != null) {
                    manager.iussdApi.respond("1")
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if (regex.find(message) != null) {
                    manager.iussdApi.respond(option)
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                if (Regex("Enter Recipient's Number").find(message) != null) {
                    manager.iussdApi.respond(manager.phone)
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                if (Regex("Enter Amount").find(message) != null) {
                    manager.iussdApi.respond(manager.amount)
                }
                else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            4 -> {
                if (Regex("Enter PIN ").find(message) != null) {
                    // This is set before the PIN is sent, so it only records that the PIN prompt
                    // was reached.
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

        // state advances after every call, including calls that ended in fail, so any further
        // response falls to a later branch or to else.
        state += 1
    }

    override fun onEnd(message: String) {

        if(complete && Regex(" have sent ").find(message) != null) {
            manager.channel.invokeMethod("ussdSessionEnded", hashMapOf<Any, Any>("title" to "Success", "message" to message))
        }
        else {
            manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any>("title" to "Failed", "message" to message))
        }
    }

    override fun onFailed(message: String?) {

        // The message may be null, hence the Any? value type in this map.
        manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any?>("title" to "Error", "message" to message))
    }
}
