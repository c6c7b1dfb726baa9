/*
 * Drives an MTN USSD menu session that sends money from the wallet to a bank account, answering
 * one screen per onResponse call. At each step the screen text is checked for an expected phrase;
 * a match sends a menu choice or a manager value, and a miss fails the session. Either way, state
 * then advances by one. onEnd reports success over the channel only when step 9 set hasSucceeded
 * and the end text also contains "You have sent".
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.MTNManager

class MTNTransferToUnlinkedBank(manager: MTNManager) : BaseFlow<MTNManager>(manager) {
    /**
     * Set only at step 9, when the final screen confirms the transfer.
     */
    private var hasSucceeded = false
    private var state = 0
    /**
     * Maps manager.bank to the option number typed on the bank menu, so "GCB" answers "3"; a name
     * missing from the map looks up null.
     */
    private val banks = hashMapOf(
        "StandardCharted" to "1",
        "Barclays" to "2",
        "GCB" to "3",
        "NIB" to "4",
        "ADB" to "5",
        "UMB" to "6",
        "Republic" to "7",
        "Zenith" to "8",
        "Ecobank" to "9",
        "Cal" to "10",
        "Prudential" to "11",
        "Stanbic" to "12",
        "GT" to "13",
        "UBA" to "14",
        "Access" to "15",
        "CBG" to "16",
        "FirstNational" to "17",
        "Fidelity" to "18",
        "BankOfAfrica" to "19",
        "FBNBank" to "20"
    )

    override fun onResponse(message: String) {
        when (state) {
            0 -> {
                // Tells the channel that the first screen arrived; only step 0 does this.
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                // The escaped parenthesis makes the pattern match the literal menu line "1)
                // Transfer Money" anywhere in the screen text.
                if (Regex("1\\) Transfer Money").find(message) != null) manager.iussdApi.respond("1")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            1 -> {
                if (Regex("6\\) Bank Account").find(message) != null) manager.iussdApi.respond("6")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            2 -> {
                if (Regex("1\\) Wallet to Bank Account").find(message) != null) manager.iussdApi.respond("1")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            3 -> {
                if (Regex("Please select the Bank").find(message) != null) manager.iussdApi.respond(banks[manager.bank])
                else manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
            4 -> {
                if (Regex("Enter Bank Account Number").find(message) != null) manager.iussdApi.respond(manager.accountNumber)
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            5 -> {
                if (Regex("Confirm Bank Account Number").find(message) != null) manager.iussdApi.respond(manager.accountNumber)
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            6 -> {
                if (Regex("Enter Amount").find(message) != null) manager.iussdApi.respond(manager.amount)
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            7 -> {
                // The reference joins bank, account and amount with colons, so GCB, 123 and 50
                // give "GCB:123:50".
                if (Regex("Enter Reference").find(message) != null) manager.iussdApi.respond("${manager.bank}:${manager.accountNumber}:${manager.amount}")
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            8 -> {
                // The summary screen starting with "Transfer to" is answered with the PIN.
                if (Regex("Transfer to").find(message) != null) manager.iussdApi.respond(manager.pinCode)
                else manager.iussdApi.fail("Unexpected Response:\n\n${message}")
            }
            9 -> {
                // Unlike the earlier steps, a miss here fails with the raw screen text and no
                // prefix.
                if (Regex("You have sent").find(message) != null) {
                    hasSucceeded = true
                    manager.iussdApi.end(message)
                } else manager.iussdApi.fail(message)
            }
            else -> manager.iussdApi.fail("Unexpected Response:\n\n${message}")
        }
        // Runs after both branches, so a failed step still moves state on, and any response after
        // step 9 falls to the else branch.
        state++
    }

    override fun onEnd(message: String) {
        val endRegex = Regex("You have sent")
        if (hasSucceeded && endRegex.find(message) != null) manager.channel.invokeMethod("ussdSessionEnded", hashMapOf("title" to "Success", "message" to message))
        else manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Failed", "message" to message))
    }

    override fun onFailed(message: String?) = manager.channel.invokeMethod("ussdSessionFailed", hashMapOf("title" to "Error", "message" to message))
}
