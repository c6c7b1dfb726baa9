/*
 * Configuration root whose schema, vars and flows all have defaults.
 */
package com.drademex.app.executor

data class ConfigRoot(
    val schema: Double = 1.0,
    val vars: Map<String, Any?> = emptyMap(),
    val flows: List<FlowConfig> = emptyList(),
)
