/*
 * Walks the account menu to the balance screen, answering the menu options and the PIN from
 * manager, then pulls the balance out of the closing text. As in the other flows, state counts
 * responses and complete marks that the PIN prompt was answered. onEnd sends "networkBalance" with
 * currency GHS only when complete is set and the balance pattern matches; otherwise it reports the
 * session as failed.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.ATigoManager

class ATigoBalanceCheck(manager: ATigoManager) : BaseFlow<ATigoManager>(manager) {
    private var state = 0
    private var complete = false;

    override fun onResponse(message: String) {

        when (state) {
            0 -> {
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                // The escaped dot requires a literal "." after the 8, unlike the unescaped dots in
                // the other flows.
                if (Regex("8\\.My Account").find(message) != null) {
                    manager.iussdApi.respond("8")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if (Regex("1\\.Check Balance").find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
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

        state += 1

    }

    override fun onEnd(message: String) {
        val resultBalance =
            Regex("Available Balance:GHC(.*)\\.").find(message) //Get Balance from String

        if (complete && resultBalance != null) {
            manager.channel.invokeMethod(
                "networkBalance", hashMapOf(
                    "currency" to "GHS",
                    "balance" to resultBalance.groups[1]!!.value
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
