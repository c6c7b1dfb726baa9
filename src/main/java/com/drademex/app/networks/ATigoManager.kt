/*
 * Picks the USSD session handler for the provider dialled at *110#, choosing a flow class by the
 * flow name and passing this manager into it so the flow can read its fields. Flow names join a
 * kind such as pay., airtime. or cashout. with a provider id or a variant.
 */
package com.drademex.app.networks

import com.drademex.app.base.BaseManager
import com.drademex.app.flows.ATigoAgentCashOut
import com.drademex.app.flows.ATigoBalanceCheck
import com.drademex.app.flows.ATigoBuyAirtimeATigo
import com.drademex.app.flows.ATigoBuyAirtimeOther
import com.drademex.app.flows.ATigoSendATigo
import com.drademex.app.flows.ATigoSendOther
import com.mivaria.lib.libussd.IUSSDApi
import com.mivaria.lib.libussd.USSDManager
import io.flutter.plugin.common.MethodChannel

class ATigoManager(channel: MethodChannel, ussdApi: IUSSDApi, data: Map<String, Any>): BaseManager(channel, ussdApi, data) {
    override val providerId = "at_gh"
    override val dialNumber = "*110#"
    /**
     * The value is read from the shared data map on each access, and a missing key gives the text
     * "null" rather than an error.
     */
    val agentNumberOrNickName: String
        get() = data["agentNumberOrNickName"].toString()
    /**
     * This getter runs on every read, so each access builds a new flow object.
     */
    override val handler: USSDManager.IUSSDSessionHandler
        get() {
            return when(flowname) {
                "balance" -> ATigoBalanceCheck(this)
                "pay.$providerId" -> ATigoSendATigo(this)
                "pay.telecel_gh" -> ATigoSendOther(this, Regex("2.Vodafone"), "2")
                "pay.mtn_gh" -> ATigoSendOther(this, Regex("3.MTN"), "3")
                "airtime.$providerId" -> ATigoBuyAirtimeATigo(this)
                "airtime.telecel_gh" -> ATigoBuyAirtimeOther(this, Regex("3.Vodafone"), "3")
                "cashout.agent" -> ATigoAgentCashOut(this)
                else -> throw Exception("unknown flow: AirtelTigo - $flowname")
            }
        }
}
