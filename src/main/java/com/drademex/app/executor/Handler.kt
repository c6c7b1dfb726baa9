package com.drademex.app.executor

/** The schema version this executor understands. */
const val SUPPORTED_SCHEMA_VERSION = 1.0

const val UNKNOWN_MSG_PREFIX = "Check your SMS before trying again.\n\n"
const val UNKNOWN_TITLE = "Outcome unknown"

/** Whether the reply template references an input of type PIN. */
fun repliesPin(reply: String, inputs: Map<String, InputConfig>): Boolean =
    Template.references(reply).any { ref ->
        ref.root == "inputs" &&
            (ref.segments.firstOrNull() as? Template.Field)?.let { inputs[it.name] }?.type ==
            InputType.PIN
    }

/**
 * Each flow id is used as a regex anchored to the whole name, and the first flow that matches
 * wins.
 */
@Throws(Exception::class)
fun resolveFlow(flowName: String, flows: List<FlowConfig>): FlowConfig =
    flows.firstOrNull { Regex("^${it.id}$").matches(flowName) }
        ?: throw Exception("unknown flow - $flowName")

fun debugLog(message: String) {
}
