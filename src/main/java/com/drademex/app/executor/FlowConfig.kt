package com.drademex.app.executor

import kotlinx.serialization.Serializable

/**
 * Full flow configuration.
 */
@Serializable
data class FlowConfig(
    val id: String,
    val name: String = "",
    val title: String = "",
    val category: String = "",
    val icon: String = "",
    val version: Int = 0,
    val updated: String = "",
    val code: Map<String, String> = emptyMap(),
    val inputs: Map<String, @Serializable(with = InputConfigSerializer::class) InputConfig>? = null,
    @Serializable(with = VarsSerializer::class)
    val inputTypes: Map<String, Any> = emptyMap(),
    val verified: Boolean = false,
    val requireAllSteps: Boolean = false,
    val movesMoney: Boolean = false,
    val steps: List<StepConfig> = emptyList(),
    val onEnd: StepConfig = StepConfig(),
    @Serializable(with = VarsSerializer::class)
    val vars: Map<String, Any> = emptyMap(),
    val outputs: Map<String, String> = emptyMap(),
)
