/*
 * Runs a cash-out over two sessions. In step 1 the flow picks Allow Cash Out and confirms it. When
 * that session ends with the confirmation answered, onEnd moves to step 2, resets state, tells the
 * channel it is waiting for the merchant and passes this flow to iussdApi.anticipate. In step 2
 * the flow answers the PIN prompt and confirms with 1. step selects which when block onResponse
 * runs, and state counts screens within the current step.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.MTNManager

class MTNAgentCashOut(manager: MTNManager): BaseFlow<MTNManager>(manager) {

    private var state = 0
    /**
     * 1 means the session that allows cash out and 2 means the following session. Only onEnd
     * changes it.
     */
    private var step = 1
    /**
     * There is one success flag per step, and onEnd reads the flag that matches the current step.
     */
    private var step1Complete = false
    private var step2Complete = false

    override fun onResponse(message: String) {

        if (step == 1) {
            when (state) {
                0 -> {
                    manager.channel.invokeMethod("responseReceived", mapOf<String, Any>())

                    if (Regex("4\\) Allow Cash Out").find(message) != null) {
                        manager.iussdApi.respond("4")
                    }
                    else {
                        manager.iussdApi.fail("Unexpected Response:\n\n$message")
                    }
                }
                1 -> {
                    // This check has no "4)" prefix, so any screen that still mentions Allow Cash
                    // Out is confirmed with 1.
                    if (Regex("Allow Cash Out").find(message) != null) {
                        step1Complete = true
                        manager.iussdApi.respond("1")
                    }
                    else {
                        manager.iussdApi.fail("Unexpected Response:\n\n$message")
                    }
                }
                else -> {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
        }

        // This is a separate if rather than else-if. Because step changes only in onEnd, at most
        // one block runs per call.
        if (step == 2) {
            when (state) {
                0 -> {
                    if (Regex("Enter MM PIN").find(message) != null) {
                        manager.iussdApi.respond(manager.pinCode)
                    }
                    else {
                        manager.iussdApi.fail("Unexpected Response:\n\n$message")
                    }
                }
                1 -> {
                    if (Regex("1\\) Yes").find(message) != null) {
                        step2Complete = true
                        manager.iussdApi.respond("1")
                    }
                    else {
                        manager.iussdApi.fail("Unexpected Response:\n\n$message")
                    }
                }

                else -> {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
        }

        // state restarts at 0 for step 2 only because onEnd resets it. Without that reset, the
        // first step-2 screen would arrive at state 2 and fall to else.
        state += 1
    }

    override fun onEnd(message: String) {

        if (step == 1) {
            if (step1Complete) {
                // Cash out allowed; wait for the merchant-initiated session
                step = 2
                state = 0
                manager.channel.invokeMethod("ussdSessionInfo", hashMapOf("message" to "Waiting for merchant"))
                // The step and state changes above happen before this call, so the flow is already
                // in step 2 when it is handed over.
                manager.iussdApi.anticipate(this)
            }
            else {
                manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any>("title" to "Failed", "message" to message))
            }
        }
        else if (step == 2) {
            // A failed step 1 never reaches this branch, because step stays at 1 in that case.
            if (step2Complete) {
                manager.channel.invokeMethod("ussdSessionEnded", hashMapOf<Any, Any>("title" to "Success", "message" to message))
            }
            else {
                manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any>("title" to "Failed", "message" to message))
            }
        }
    }

    override fun onFailed(message: String?) {

        manager.channel.invokeMethod("ussdSessionFailed", hashMapOf<Any, Any?>("title" to "Error", "message" to message))
    }
}
