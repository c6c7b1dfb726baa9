/*
 * Drives a USSD agent cash-out menu one screen at a time by matching each incoming screen against
 * an expected prompt and answering it from values held on manager. onResponse uses state as a step
 * index that rises by one on every call, so the nth response is checked against the nth prompt.
 * complete becomes true only once the PIN prompt is answered, and onEnd uses it to choose between
 * reporting success or failure over manager.channel.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.ATigoManager

class ATigoAgentCashOut(manager: ATigoManager) : BaseFlow<ATigoManager>(manager) {
    private var state = 0
    private var complete = false

    override fun onResponse(message: String) {

        when (state) {
            0 -> {
                // Only the first screen sends "responseReceived", with an empty argument map, and
                // it does so before the menu check, so it fires even if that screen then fails.
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                // The unescaped dot matches any character, so "3)Withdraw Cash" passes as well as
                // "3.Withdraw Cash".
                if (Regex("3.Withdraw Cash").find(message) != null) {
                    manager.iussdApi.respond("3")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if (Regex("1.From Agent").find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                if (Regex("Enter Agent Nickname ").find(message) != null) {
                    manager.iussdApi.respond(manager.agentNumberOrNickName.uppercase())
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
                if (Regex("Enter Transaction Reference ").find(message) != null) {
                    manager.iussdApi.respond(manager.reference)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            5 -> {
                if (Regex("Enter PIN ").find(message) != null) {
                    // Set before the PIN is sent, so complete means the last prompt was reached,
                    // not that the withdrawal went through.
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

        // Also runs after fail, so once state passes 5 every further response reaches the else
        // branch.
        state += 1
    }

    override fun onEnd(message: String) {
        if (complete) {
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
