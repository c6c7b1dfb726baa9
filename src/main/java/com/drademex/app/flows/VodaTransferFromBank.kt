/*
 * Walks a USSD menu to move money from a linked bank account into the wallet. Each message is
 * matched against the prompt expected at the current step and answered with a fixed choice, the
 * bank's menu number, the amount or the PIN. Any mismatch, and any message after the sixth step,
 * calls fail. Success is reported only when the confirmation step was reached and the closing
 * message contains the processing notice.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.VodaManager

class VodaTransferFromBank(manager: VodaManager) : BaseFlow<VodaManager>(manager) {
    private var state: Int = 0

    private var complete: Boolean = false

    /**
     * Bank name to its option on the bank-selection screen; manager.bank must equal a key exactly,
     * for example "Access" sends "2".
     */
    private var banks: HashMap<String, String> = hashMapOf(
        "StandardCharted" to "1",
        "Access" to "2",
        "Prudential" to "3"
    )

    override fun onResponse(message: String) {
        when(state) {
            0 -> {
                manager.channel.invokeMethod("responseReceived", mapOf<String, Any>())
                if("""1 Send Money""".toRegex().find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if("""6 From Linked""".toRegex().find(message) != null) {
                    manager.iussdApi.respond("6")
                }else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                if ("""Select your bank""".toRegex().find(message) != null) {
                    manager.iussdApi.respond(banks[manager.bank])
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                if("""Enter Amount""".toRegex().find(message) != null) {
                    manager.iussdApi.respond(manager.amount)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            4 -> {
                if("""Enter PIN""".toRegex().find(message) != null) {
                    manager.iussdApi.respond(manager.pinCode)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            5 -> {
                if("""Do you want to move""".toRegex().find(message) != null) {
                    // Marked before answering the final prompt; onEnd still requires the closing
                    // text, so a session that ends with other wording counts as failed.
                    complete = true
                    manager.iussdApi.respond("1")
                }else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            else -> {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
        }
        // Advances unconditionally, so once past step 5 every message falls into the else branch.
        state++
    }

    /**
     * The message may be null and is forwarded as such in the map.
     */
    override fun onFailed(message: String?) {
        manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Error", "message" to message))
    }

    override fun onEnd(message: String) {
        if(complete && """Your request is being processed""".toRegex().find(message) != null) {
            manager.channel.invokeMethod("ussdSessionEnded", hashMapOf("title" to "Success", "message" to message))
        }else {
            manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Failed", "message" to message))
        }
    }
}
