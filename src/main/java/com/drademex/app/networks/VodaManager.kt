/*
 * Chooses the handler for telecel_gh flows, which are dialled at *110#, the same code the
 * AirtelTigo manager uses. The flow name picks the flow. Transfer, airtime and cash-out flows get
 * this manager and read tillNumber, bank and accountNumber from the shared data map.
 */
package com.drademex.app.networks

import com.drademex.app.base.BaseManager
import com.drademex.app.flows.VodaATMCashOut
import com.drademex.app.flows.VodaAgentCashOut
import com.drademex.app.flows.VodaBuyAirtime
import com.drademex.app.flows.VodaSendOther
import com.drademex.app.flows.VodaSendVoda
import com.drademex.app.flows.VodaTransferFromBank
import com.drademex.app.flows.VodaTransferToUnlinkedBank
import com.mivaria.lib.libussd.IUSSDApi
import com.mivaria.lib.libussd.USSDManager
import io.flutter.plugin.common.MethodChannel

class VodaManager(channel: MethodChannel, ussdApi: IUSSDApi, data: Map<String, Any>): BaseManager(channel, ussdApi, data) {
    override val providerId = "telecel_gh"
    override val dialNumber = "*110#"
    val tillNumber: String
        get() = data["tillNumber"].toString()
    val bank: String
        get() = data["bank"].toString()
    val accountNumber: String
        get() = data["accountNumber"].toString()
    override val handler: USSDManager.IUSSDSessionHandler
        get() {
            // There is no "balance" or "bank.transfer_to.linked" branch here, so those names reach
            // else and throw. Each read of handler builds a new flow object.
            return when(flowname) {
                "pay.$providerId"  -> VodaSendVoda(this)
                "pay.at_gh" -> VodaSendOther(this, Regex("2 AirtelTigo"), "2")
                "pay.mtn_gh" -> VodaSendOther(this, Regex("1 MTN"), "1")
                "airtime.$providerId" -> VodaBuyAirtime(this)
                "cashout.atm" -> VodaATMCashOut(this)
                "cashout.agent" -> VodaAgentCashOut(this)
                "bank.transfer_from" -> VodaTransferFromBank(this)
                "bank.transfer_to.unlinked" -> VodaTransferToUnlinkedBank(this)
                else -> throw Exception("unknown flow: Voda - $flowname")
            }
        }
}
