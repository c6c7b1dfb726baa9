/*
 * Runs a network manager through a scripted USSD session. The Carrier parses a menu, answers
 * through the accessibility USSD service, and records what was dialed and every reply sent. Each
 * test builds a manager with flow arguments and the app MethodChannel, starts its dial through
 * USSDManager, and then calls `serve` to play the session. Only after that do the asserts check
 * the carrier's record and what Dart received.
 */
package com.drademex.app.networks

import com.drademex.host.Accessibility
import com.drademex.host.Carrier
import com.drademex.host.CarrierMenu
import com.drademex.host.DartSide.Companion.APP
import com.drademex.host.Host
import com.drademex.host.HostRunner
import com.mivaria.lib.libussd.USSDManager
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(HostRunner::class)
class MTNManagerTest {
    @Test
    fun balanceHandlerWalksTheWalletMenuAndReportsTheBalance() {
        val host = Host.launch()
        val carrier = Carrier(CarrierMenu.parse(File("stubs/examples/mtn-menu.yaml").readText()), Accessibility.connectUssdService())
        val channel = MethodChannel(host.activity.flutterEngine!!.dartExecutor, APP)
        // The flow is named `balance`, and the pin given here is sent as the last reply.
        val manager = MTNManager(channel, USSDManager.getApiInstance(host.activity), mapOf("flowName" to "balance", "pin" to "1234"))

        USSDManager.getApiInstance(host.activity).initiate(manager.dialNumber, 0, manager.handler)
        // `serve` plays the whole session, so everything after it sees the finished dialogue.
        carrier.serve()

        assertEquals(listOf("*170#"), carrier.dialed)
        assertEquals(listOf("6", "1", "1234"), carrier.replies)
        val balance = host.dart.received.single { it.method == "networkBalance" }
        // The balance text reaches Dart split into a currency and an amount, both as strings.
        assertEquals(mapOf("currency" to "GHS", "balance" to "12.50"), balance.arguments)
    }

    @Test
    fun telecelAgentCashOutThatEndsBeforeThePinFails() {
        val host = Host.launch()
        // Any till number leads to a screen with no further replies, so the session ends before a
        // pin is asked for.
        val menu = """
            code: "*110#"
            screens:
              - {name: main, text: "2 Withdraw Cash", replies: {"2": agent}}
              - {name: agent, text: "1 From Agent", replies: {"1": till}}
              - {name: till, text: "Enter till no", replies: {"*": refused}}
              - {name: refused, text: "Invalid till number"}
        """.trimIndent()
        val carrier = Carrier(CarrierMenu.parse(menu), Accessibility.connectUssdService())
        val channel = MethodChannel(host.activity.flutterEngine!!.dartExecutor, APP)
        val api = USSDManager.getApiInstance(host.activity)
        val manager = VodaManager(channel, api, mapOf("flowName" to "cashout.agent", "tillNumber" to "123456", "amount" to "50", "pin" to "1234"))

        api.initiate(manager.dialNumber, 0, manager.handler)
        carrier.serve()

        // Only the first three replies were sent, and the pin was never sent.
        assertEquals(listOf("2", "1", "123456"), carrier.replies)
        // The last message Dart received is the session failure.
        assertEquals("ussdSessionFailed", host.dart.received.last().method)
    }
}
