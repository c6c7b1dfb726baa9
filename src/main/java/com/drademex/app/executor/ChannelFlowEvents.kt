/*
 * Turns session events into named method calls with map arguments, sent through an injected invoke
 * function or a MethodChannel. Session outcomes and confirmation requests go through outcome,
 * which logs before sending. Dial, carrier-dialog and response notices are sent without logging.
 */
package com.drademex.app.executor

import com.mivaria.lib.libussd.UssdLog
import io.flutter.plugin.common.MethodChannel

/**
 * [FlowEvents] that forwards each event as a method call, by default over a
 * [MethodChannel].
 */
class ChannelFlowEvents(
    private val log: (String) -> Unit = UssdLog::i,
    private val invoke: (String, Any) -> Unit,
) : FlowEvents {

    /**
     * Keeps the default log, UssdLog.i, and sends every event through invokeMethod on the given
     * channel.
     */
    constructor(channel: MethodChannel) : this(
        invoke = { method, args -> channel.invokeMethod(method, args) },
    )

    private fun outcome(method: String, args: Map<String, Any?>, title: String? = null) {
        // The title is appended only when given: failed with title Timeout logs event
        // ussdSessionFailed title=Timeout, while confirmation requests log just the method name.
        log("event $method${title?.let { " title=$it" }.orEmpty()}")
        invoke(method, args)
    }

    override fun dialed(code: String) {
        // Sent without logging, with the code as the only argument.
        invoke("ussdDialed", hashMapOf("code" to code))
    }

    override fun carrierDialog() {
        invoke("ussdCarrierDialog", emptyMap<String, Any?>())
    }

    override fun responseReceived() {
        invoke("responseReceived", emptyMap<String, Any?>())
    }

    override fun ended(title: String, message: String, outputs: Map<String, Any?>) = outcome(
        "ussdSessionEnded",
        hashMapOf(
            "title" to title,
            "message" to message,
            "outputs" to outputs,
        ),
        title,
    )

    override fun failed(title: String, message: String, lastScreen: String?) = outcome(
        "ussdSessionFailed",
        hashMapOf(
            "title" to title,
            "message" to message,
        ).withLastScreen(lastScreen),
        title,
    )

    /**
     * The title is fixed, both in the arguments and in the log line.
     */
    override fun unknown(message: String, lastScreen: String?) = outcome(
        "ussdSessionUnknown",
        hashMapOf(
            "title" to "Outcome unknown",
            "message" to message,
        ).withLastScreen(lastScreen),
        "Outcome unknown",
    )

    /** Attaches `lastScreen` only when present: absent stays absent on the wire. */
    private fun HashMap<String, String>.withLastScreen(lastScreen: String?) = apply {
        if (lastScreen != null) put("lastScreen", lastScreen)
    }

    /**
     * Each detail pair becomes a map with label and value keys, keeping the list order; no title
     * is passed, so none is logged.
     */
    override fun confirmationRequired(
        step: String,
        title: String,
        message: String,
        details: List<Pair<String, String>>,
        values: Map<String, String>,
    ) = outcome(
        "ussdConfirmationRequired",
        hashMapOf(
            "step" to step,
            "title" to title,
            "message" to message,
            "details" to details.map { (label, value) -> hashMapOf("label" to label, "value" to value) },
            "values" to values,
        ),
    )
}
