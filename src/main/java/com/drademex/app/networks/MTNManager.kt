/*
 * Maps a flow name to the MTN USSD session handler dialled at *170#, covering balance, payments,
 * cash-out, airtime and bank transfers. Each branch gets this manager, so the flow can read
 * secretCode, bank and accountNumber, which are looked up in the shared data map each time they
 * are read.
 */
package com.drademex.app.networks

import com.drademex.app.base.BaseManager
import com.drademex.app.flows.MTNATMCashOut
import com.drademex.app.flows.MTNAgentCashOut
import com.drademex.app.flows.MTNBalanceCheck
import com.drademex.app.flows.MTNBuyAirtime
import com.drademex.app.flows.MTNSendMTN
import com.drademex.app.flows.MTNSendOther
import com.drademex.app.flows.MTNTransferFromBank
import com.drademex.app.flows.MTNTransferToLinkedBank
import com.drademex.app.flows.MTNTransferToUnlinkedBank
import com.mivaria.lib.libussd.IUSSDApi
import com.mivaria.lib.libussd.USSDManager
import io.flutter.plugin.common.MethodChannel

class MTNManager(channel: MethodChannel, ussdApi: IUSSDApi, data: Map<String, Any>): BaseManager(channel, ussdApi, data) {
    override val providerId: String = "mtn_gh"
    override val dialNumber: String = "*170#"
    /**
     * Each of these getters turns the map value into text with toString, so an absent key yields
     * "null" instead of failing.
     */
    val secretCode: String
        get() = data["secretCode"].toString()
    val bank: String
        get() = data["bank"].toString()
    val accountNumber: String
        get() = data["accountNumber"].toString()
    override val handler: USSDManager.IUSSDSessionHandler
        get() {
            // Payments to other networks pass a pattern with escaped parentheses, so it matches
            // menu text such as "1) AirtelTigo" literally, along with the digit to send. Any name
            // not listed throws, including airtime for another network.
            return when(flowname) {
                "balance" -> MTNBalanceCheck(this)
                "pay.$providerId" -> MTNSendMTN(this)
                "pay.at_gh" -> MTNSendOther(this, Regex("1\\) AirtelTigo"), "1")
                "pay.telecel_gh" -> MTNSendOther(this, Regex("2\\) Vodafone"), "2")
                "cashout.agent" -> MTNAgentCashOut(this)
                "cashout.atm" -> MTNATMCashOut(this)
                "airtime.$providerId" -> MTNBuyAirtime(this)
                "bank.transfer_from" -> MTNTransferFromBank(this)
                "bank.transfer_to.linked" -> MTNTransferToLinkedBank(this)
                "bank.transfer_to.unlinked" -> MTNTransferToUnlinkedBank(this)
                else -> throw Exception("unknown flow - MTN $flowname")
            }
        }
}
