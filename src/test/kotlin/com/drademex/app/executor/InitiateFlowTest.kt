/*
 * Runs USSD flows through initiateFlow against a scripted carrier. The carrier serves menus parsed
 * from YAML through the connected accessibility service and records what was dialled and each
 * reply. `run` makes a new carrier, clears what the Dart side received, starts the flow, lets the
 * carrier serve the session, and returns only messages on the app channel. Tests check the order
 * of events sent back, the replies typed into carrier screens, and whether a screen is left
 * showing.
 */
package com.drademex.app.executor

import com.drademex.host.Accessibility
import com.drademex.host.Answer
import com.drademex.host.Carrier
import com.drademex.host.CarrierMenu
import com.drademex.host.DartSide.Companion.APP
import com.drademex.host.FromApp
import com.drademex.host.Host
import com.drademex.host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** initiateFlow and cancelFlow on the app channel, against the carrier menus in stubs/examples. */
@RunWith(HostRunner::class)
class InitiateFlowTest {
    private lateinit var host: Host
    private lateinit var carrier: Carrier

    /**
     * The same flow text is used for both runs of a confirmation, once without confirm and once
     * with it.
     */
    private val send = File("stubs/examples/send.yaml").readText()
    /**
     * The phone number carries a country code and spaces, and is typed into the menu exactly as
     * given.
     */
    private val sendInputs = mapOf(
        "flowName" to "send", "network" to "mtn_gh", "amount" to "50", "pin" to "1234",
        // A contact without a label arrives with a null label.
        "phone" to mapOf("number" to "+233 24 123 4567", "network" to "mtn_gh", "label" to null),
    )

    @Before
    fun launch() {
        host = Host.launch()
    }

    /** Serves [menu] and runs [flow] with [inputs] through initiateFlow; gives what the app sent to Dart. */
    private fun run(flow: String, inputs: Map<String, Any>, menu: String = File("stubs/examples/mtn-menu.yaml").readText()): List<FromApp> {
        // A new carrier per run, bound to a freshly connected service, so its recorded replies
        // start empty.
        carrier = Carrier(CarrierMenu.parse(menu), Accessibility.connectUssdService())
        // Cleared so the returned list holds only this run's messages.
        host.dart.received.clear()
        val arguments = mapOf("flow" to flow, "inputs" to inputs, "vars" to emptyMap<String, Any>(), "simSlot" to 0)
        // initiateFlow answers true once the flow is accepted; serve then plays the carrier side
        // of the session.
        assertEquals(true, host.dart.value(APP, "initiateFlow", arguments))
        carrier.serve()
        return host.dart.received.filter { it.channel == APP }
    }

    /**
     * Arguments of the latest message with [method]; last throws when no such message was sent.
     */
    private fun List<FromApp>.last(method: String) = last { it.method == method }.arguments as Map<*, *>

    @Test
    fun actionFlowEndsWithTheExtractedBalance() {
        val sent = run(File("stubs/examples/balance.yaml").readText(), mapOf("flowName" to "balance", "network" to "mtn_gh", "pin" to "1234"))
        // An action flow reports, in order: the code dialled, the carrier's dialog, the response,
        // and the end of the session.
        assertEquals(listOf("ussdDialed", "ussdCarrierDialog", "responseReceived", "ussdSessionEnded"), sent.map { it.method })
        assertEquals(mapOf("code" to "*170#"), sent.first().arguments)
        // Replies follow the menu: option 6, then option 1, then the PIN.
        assertEquals(listOf("6", "1", "1234"), carrier.replies)
        val ended = sent.last("ussdSessionEnded")
        assertEquals("Your balance is GHS 12.50", ended["message"])
        assertEquals(mapOf("balance" to "12.50"), ended["outputs"])
    }

    @Test
    fun screenFlowAsksToConfirmThenTheReRunEndsWithItsOutputs() {
        // Without confirm, the flow stops at the confirmation screen and asks Dart before the PIN
        // is sent.
        val asked = run(send, sendInputs).last("ussdConfirmationRequired")
        // The session is closed before the PIN goes out.
        assertEquals(listOf("1", "+233 24 123 4567", "50"), carrier.replies)
        assertNull(carrier.showing)
        assertEquals("Send GHS 50 to AMA MENSAH?", asked["message"])
        assertEquals(listOf(mapOf("label" to "Fee", "value" to "GHS 0.50")), asked["details"])
        val values = asked["values"] as Map<*, *>
        // The values read off the carrier screen are what the second run sends back as confirm.
        assertEquals(mapOf("amount" to "GHS 50.00", "to" to "0241234567", "name" to "AMA MENSAH", "fee" to "GHS 0.50"), values)

        val ended = run(send, sendInputs + ("confirm" to values)).last("ussdSessionEnded")
        // The second run repeats the same replies and then adds the PIN.
        assertEquals(listOf("1", "+233 24 123 4567", "50", "1234"), carrier.replies)
        assertEquals(mapOf("name" to "AMA MENSAH", "balance" to "GHS 120.00"), ended["outputs"])
    }

    @Test
    fun anotherAmountOnScreenFailsBeforeTheReplyAndAfterThePinIsUnknown() {
        // This menu shows a different amount, so the flow fails without typing any further reply.
        val failed = run(send, sendInputs, File("stubs/examples/mtn-wrong-amount.yaml").readText()).last("ussdSessionFailed")
        assertEquals("The carrier showed a different amount than you entered \u2014 cancelled", failed["message"])
        assertEquals(listOf("1", "+233 24 123 4567", "50"), carrier.replies)
        assertNull(carrier.showing)

        // The carrier confirms the right amount, then reports another one sent.
        val confirmed = mapOf("amount" to "GHS 50.00", "to" to "0241234567", "name" to "AMA MENSAH", "fee" to "GHS 0.50")
        // Changing the final screen makes the amount reported after the PIN disagree with the
        // confirmed one.
        val menu = File("stubs/examples/mtn-menu.yaml").readText().replace("You have sent GHS 50.00", "You have sent GHS 5.00")
        val sent = run(send, sendInputs + ("confirm" to confirmed), menu)
        val unknown = sent.last("ussdSessionUnknown")
        assertEquals("Outcome unknown", unknown["title"])
        assertTrue(unknown["message"].toString().startsWith("Check your SMS before trying again."))
        assertTrue(unknown["lastScreen"].toString().startsWith("You have sent GHS 5.00"))
        // After the PIN is sent, the outcome is reported as unknown; this run sends neither a
        // failure nor an end.
        assertTrue(sent.none { it.method == "ussdSessionFailed" || it.method == "ussdSessionEnded" })
    }

    @Test
    fun cancelFlowStopsTheSessionBeforeItAnswersAndAFlowWithoutCodeIsRefused() {
        carrier = Carrier(CarrierMenu.parse(File("stubs/examples/mtn-menu.yaml").readText()), Accessibility.connectUssdService())
        // With no flow running, cancelFlow answers false.
        assertEquals(false, host.dart.value(APP, "cancelFlow"))
        host.dart.value(APP, "initiateFlow", mapOf("flow" to send, "inputs" to sendInputs, "vars" to emptyMap<String, Any>(), "simSlot" to 0))
        // false: the PIN was not sent.
        assertEquals(false, host.dart.value(APP, "cancelFlow"))
        carrier.serve()
        // Only the code was dialled and no reply went out, because the flow was cancelled before
        // the first screen was answered.
        assertEquals(listOf("*170#"), carrier.dialed)
        assertEquals(emptyList<String>(), carrier.replies)
        assertTrue(host.dart.received.none { it.method == "responseReceived" })
        // A flow the app cannot run is refused.
        val refused = host.dart.call(APP, "initiateFlow", mapOf("flow" to send, "inputs" to mapOf("flowName" to "send", "network" to "at_gh"), "vars" to emptyMap<String, Any>(), "simSlot" to 0))
        // The refusal comes back as an error answer with code invalidFlow, not as false.
        assertEquals("invalidFlow", (refused as Answer.Error).code)
    }
}
