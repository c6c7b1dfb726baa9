/*
 * Drives a USSD money-send menu one screen at a time: each message from iussdApi is checked for
 * the text expected at the current step, then answered with a menu choice or a value held by the
 * manager, and the step counter advances. A reply without the expected text makes the flow call
 * fail instead. When the session ends, onEnd reports success over the manager's channel only if
 * the final confirmation step was answered.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.VodaManager

class VodaSendVoda(manager: VodaManager) : BaseFlow<VodaManager>(manager) {
    /**
     * Index of the next expected screen, 0 to 7; it rises by one after every response, matched or
     * not.
     */
    private var state = 0
    /**
     * Set only at step 7, once the confirmation prompt is answered; onEnd reads it.
     */
    private var complete = false

    override fun onResponse(message: String) {
        when(state) {
            0 -> {
                // Sent on the first screen before the text check, so it fires even when that
                // screen is unexpected.
                manager.channel.invokeMethod("responseReceived", mapOf<String, Any>())
                if ("""1 Send Money""".toRegex().find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }

            1 -> if ("""1 Vodafone Network""".toRegex().find(message) != null) {
                manager.iussdApi.respond("1")
            } else {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
            2 -> if ("""1 To enter recipient""".toRegex().find(message) != null) {
                manager.iussdApi.respond("1")
            } else {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
            3 -> if ("""Enter recipient phone""".toRegex().find(message) != null) {
                manager.iussdApi.respond(manager.phone)
            } else {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
            4 -> if ("""Enter Amount""".toRegex().find(message) != null) {
                manager.iussdApi.respond(manager.amount)
            } else {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
            5 -> if ("""Enter Reference""".toRegex().find(message) != null) {
                manager.iussdApi.respond(manager.reference)
            } else {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
            6 -> if ("""Enter PIN""".toRegex().find(message) != null) {
                manager.iussdApi.respond(manager.pinCode)
            } else {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
            7 -> if ("""Send GHS""".toRegex().find(message) != null) {
                manager.iussdApi.respond("1")
                complete = true
            } else {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
        }

        // Advances even after fail, and past 7 no branch matches, so later messages get no reply.
        state++
    }

    override fun onEnd(message: String) {
        if(complete) {
            manager.channel.invokeMethod("ussdSessionEnded", hashMapOf("title" to "Success", "message" to message))
        }else {
            manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Failed", "message" to message))
        }
    }

    override fun onFailed(message: String?) {
        manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Error", "message" to message))
    }
}
