/*
 * Starts one flow from a loosely typed request map. It parses the flow text, picks the dial code
 * for the input network, builds a FlowHandler over typed inputs and a one-flow ConfigRoot, then
 * dials through the USSD API. The handler goes to started before dialed is reported.
 */
package com.drademex.app.executor

import com.mivaria.lib.libussd.IUSSDApi
import com.mivaria.lib.libussd.UssdLog

@Throws(Exception::class)
fun initiateFlow(
    data: Map<String, Any?>,
    ussdApi: IUSSDApi,
    events: FlowEvents,
    started: (FlowHandler) -> Unit = {},
): Boolean {
    // A missing or wrongly typed request entry throws here as a cast error, not as a
    // FlowConfigException.
    val flow = parseFlow(data["flow"] as String)
    val inputs = data["inputs"] as Map<String, Any?>
    val network = inputs["network"] as String
    val code =
        flow.code[network]
            ?: throw FlowConfigException("flow ${flow.id}: no code for $network")
    // The code must start with * or #, end with #, and hold only digits, * and #, as in *123*1#.
    if (!FLOW_CODE.matches(code)) {
        throw FlowConfigException("flow ${flow.id}: invalid code $code")
    }
    val simSlot = data["simSlot"] as Int
    // Inputs that the flow declares as PHONE arrive as maps and are converted by phoneInput.
    // Because simSlot is added last, it replaces any input with that name.
    val typedInputs =
        inputs.mapValues { (key, value) ->
            if (flow.inputs?.get(key)?.type == InputType.PHONE && value is Map<*, *>) {
                phoneInput(value)
            } else {
                value
            }
        } + ("simSlot" to simSlot)
    val vars = data["vars"] as Map<String, Any?>
    val config = ConfigRoot(vars = vars, flows = listOf(flow))
    val handler =
        try {
            FlowHandler(typedInputs, config, events, ussdApi)
        } catch (e: ConditionException) {
            throw FlowConfigException("flow ${flow.id}: ${e.message}", e)
        }
    UssdLog.i("flow start id=${flow.id} network=$network simSlot=$simSlot code=$code")
    val initiated =
        try {
            ussdApi.initiate(code, simSlot, handler)
        } catch (e: Exception) {
            // If dialing throws, the handler is cancelled before the error is rethrown.
            handler.cancel()
            throw e
        }
    // started runs even when initiate returned false, while dialed is reported only on success.
    started(handler)
    if (initiated) events.dialed(code)
    return initiated
}
