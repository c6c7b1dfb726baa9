/*
 * Runs a USSD session that moves money from a linked bank account into the mobile money wallet.
 * onResponse walks the menus one screen per call. At step 3 it chooses the bank through the banks
 * table, and at step 4 it finds the option number shown before manager.accountNumber. It then
 * sends the amount, and finally the PIN. complete is set when the final prompt appears. onEnd
 * turns the closing message into a success or failure event on the channel.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.MTNManager

class MTNTransferFromBank(manager: MTNManager) : BaseFlow<MTNManager>(manager) {
    private var state = 0
    private var complete = false
    /**
     * Maps manager.bank to the menu choice sent at step 3. A name that is not in the table has no
     * entry here, so the lookup returns null.
     */
    private var banks: HashMap<String, String> = hashMapOf<String, String>(
        "Zenith" to "1",
        "ADB" to "2",
        "GN" to "3",
        "GT" to "4",
        "Fidelity" to "5",
        "Access" to "6",
        "Cal" to "7",
        "Ecobank" to "8",
        "UBA" to "9",
        "Republic" to "10",
        "CBG" to "11",
        "FirstAtlantic" to "12",
        "Stanbic" to "13",
        "GCB" to "14",
        "Barclays" to "15",
        "UMB" to "16",
    )

    override fun onResponse(message: String) {
        when (state) {
            0 -> {
                // Only the first screen is reported to the channel as a received response.
                manager.channel.invokeMethod("responseReceived", emptyMap<String, Any>())
                if (Regex("5\\) Financial Services").find(message) != null) {
                    manager.iussdApi.respond("5")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            1 -> {
                if (Regex("1\\) Bank Services").find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                if (Regex("2\\) Transfer from Bank").find(message) != null) {
                    manager.iussdApi.respond("2")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                if (Regex("Transfer from Bank").find(message) != null) {
                    // For example, when manager.bank is "Ecobank", the reply sent is "8".
                    manager.iussdApi.respond(banks[manager.bank])
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            4 -> {
                if (Regex("Select Bank Account").find(message) != null) {
                    // Pick the menu option listed in front of the account number
                    val accountOption = Regex("(\\d+)\\) ${manager.accountNumber}(?!\\d)").find(message)
                    if (accountOption !== null) {
                        // Group 1 always takes part once the pattern matches, so the non-null
                        // assertion holds.
                        manager.iussdApi.respond(accountOption.groups[1]!!.value)
                    } else {
                        manager.iussdApi.fail("Failed to find account in list:\n\n$message")
                    }
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            5 -> {
                if (Regex("Enter Amount").find(message) != null) {
                    manager.iussdApi.respond(manager.amount)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            6 -> {
                if (Regex("You are about to transfer").find(message) != null) {
                    // The flag is set before the PIN is sent, because the result comes later as
                    // the message passed to onEnd.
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

        // The counter also moves on after fail. From step 7 on, every screen is rejected.
        state++
    }

    override fun onEnd(message: String) {
        val match = Regex("Money transferred from Bank").find(message)

        // Success needs the flag from step 6 and the "Money transferred from Bank" text. Any other
        // end is reported with the title "Failed".
        if (complete && match !== null) {
            manager.channel.invokeMethod(
                "ussdSessionEnded", hashMapOf(
                    "title" to "Success",
                    "message" to message,
                )
            )
        } else {
            manager.channel.invokeMethod(
                "ussdSessionFailed", hashMapOf(
                    "title" to "Failed",
                    "message" to message,
                )
            )
        }
    }

    override fun onFailed(message: String) {
        // Every failure is reported with the title "Error".
        manager.channel.invokeMethod(
            "ussdSessionFailed", hashMapOf(
                "title" to "Error",
                "message" to message,
            )
        )
    }
}
