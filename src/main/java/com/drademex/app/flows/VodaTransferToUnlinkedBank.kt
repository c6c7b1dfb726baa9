/*
 * Automates a USSD transfer from the wallet to a bank account that is not linked, answering one
 * screen per call to onResponse. Choosing the bank takes two screens: banksAlpha gives the option
 * for the group of banks shown first, then banks gives the bank's position inside that group, both
 * keyed by manager.bank. The account number, amount and PIN come from the manager. The last step
 * ends the session itself through iussdApi.end once the processing notice appears, and onEnd
 * reports success only for that path.
 */
package com.drademex.app.flows

import com.drademex.app.base.BaseFlow
import com.drademex.app.networks.VodaManager

class VodaTransferToUnlinkedBank(manager: VodaManager): BaseFlow<VodaManager>(manager) {
    /**
     * Current step, 0 to 9; increments after every message, including those answered with fail.
     */
    private var state: Int = 0

    /**
     * Set only at step 9 when the processing notice is seen, just before the flow ends the
     * session.
     */
    private var complete: Boolean = false

    /**
     * First-screen option per bank; the groups follow the alphabetical order of the names, so 1
     * covers Access to CBG and 4 covers Stanbic to Zenith.
     */
    private val banksAlpha: HashMap<String, String> = hashMapOf(
        "Access" to "1",
        "ADB" to "1",
        "BankOfAfrica" to "1",
        "Barclays" to "1",
        "Cal" to "1",
        "CBG" to "1",
        "Ecobank" to "2",
        "Fidelity" to "2",
        "FirstAtlantic" to "2",
        "FirstNational" to "2",
        "GCB" to "3",
        "GT" to "3",
        "NIB" to "3",
        "Prudential" to "3",
        "Republic" to "3",
        "Stanbic" to "4",
        "StandardCharted" to "4",
        "UBA" to "4",
        "UMB" to "4",
        "Zenith" to "4",
        )

    /**
     * Option within the group chosen by banksAlpha; numbers repeat across groups, so both maps are
     * needed. Example: "GT" sends 3 then 2, "Stanbic" sends 4 then 2.
     */
    private val banks: HashMap<String, String> = hashMapOf(
        "Access" to "1",
        "ADB" to "2",
        "BankOfAfrica" to "4",
        "Barclays" to "3",
        "Cal" to "5",
        "CBG" to "6",
        "Ecobank" to "1",
        "Fidelity" to "2",
        "FirstAtlantic" to "3",
        "FirstNational" to "4",
        "GCB" to "1",
        "GT" to "2",
        "NIB" to "3",
        "Prudential" to "4",
        "Republic" to "5",
        "Stanbic" to "2",
        "StandardCharted" to "1",
        "UBA" to "3",
        "UMB" to "4",
        "Zenith" to "5",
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
                if("""4 To Bank""".toRegex().find(message) != null) {
                    manager.iussdApi.respond("4")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            2 -> {
                if("""Select your bank starting""".toRegex().find(message) != null) {
                    manager.iussdApi.respond(banksAlpha[manager.bank])
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            3 -> {
                if("""Select Bank""".toRegex().find(message) != null) {
                    manager.iussdApi.respond(banks[manager.bank])
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            4 -> {
                if("""Enter Account Number""".toRegex().find(message) != null) {
                    manager.iussdApi.respond(manager.accountNumber)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            5 -> {
                // Unlike the other checks this is a real pattern: a 1 followed later on the same
                // line by Confirm, since . does not match line breaks by default.
                if("""1.*Confirm""".toRegex().find(message) != null) {
                    manager.iussdApi.respond("1")
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            6 -> {
                if("""Please input Amount""".toRegex().find(message) != null) {
                    manager.iussdApi.respond(manager.amount)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            7 -> {
                if("""Enter PIN""".toRegex().find(message) != null) {
                    manager.iussdApi.respond(manager.pinCode)
                } else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            8 -> {
                if("""Do you want to move""".toRegex().find(message) != null) {
                    manager.iussdApi.respond("1")
                }else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            9 -> {
                if("""Your request is being processed""".toRegex().find(message) != null) {
                    complete = true
                    // Ends the session from this side, passing on the received text.
                    manager.iussdApi.end(message)
                }else {
                    manager.iussdApi.fail("Unexpected Response:\n\n$message")
                }
            }
            else -> {
                manager.iussdApi.fail("Unexpected Response:\n\n$message")
            }
        }
        // The counter moves on even after fail; from step 10 every message reaches the else
        // branch.
        state++
    }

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
