/*
 * Keeps the handler of the most recently started flow so that a later cancel can stop it. The
 * channel overload sends events through ChannelFlowEvents.
 */
package com.drademex.app.executor

import com.mivaria.lib.libussd.IUSSDApi
import io.flutter.plugin.common.MethodChannel

class FlowExecutor {
    private var running: FlowHandler? = null

    @Throws(Exception::class)
    fun initiate(data: Map<String, Any?>, ussdApi: IUSSDApi, channel: MethodChannel): Boolean =
        initiate(data, ussdApi, ChannelFlowEvents(channel))

    @Throws(Exception::class)
    fun initiate(data: Map<String, Any?>, ussdApi: IUSSDApi, events: FlowEvents): Boolean {
        // This is cleared first, so a start that fails leaves no earlier flow to cancel.
        running = null
        return initiateFlow(data, ussdApi, events) { running = it }
    }

    fun cancel(): Boolean {
        // Returns false when no handler is held, and otherwise returns the handler's own cancel
        // result.
        val current = running ?: return false
        return current.cancel()
    }
}
