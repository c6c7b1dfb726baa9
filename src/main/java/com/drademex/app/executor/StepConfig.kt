package com.drademex.app.executor

import kotlinx.serialization.Serializable

/**
 * Configuration of a single executor step.
 */
@Serializable
data class StepConfig(
    val name: String = "",
    @Serializable(WhenSerializer::class)
    val `when`: List<String> = emptyList(),
    val actions: List<ActionConfig> = emptyList(),
    @Serializable(VarsSerializer::class)
    val vars: Map<String, Any> = emptyMap(),
    val screen: ScreenConfig? = null,
    val expect: Map<String, String> = emptyMap(),
    val reply: String? = null,
    val option: String? = null,
    val hidden: Boolean = false,
    val optional: Boolean = false,
    val success: Boolean = false,
    val confirm: ConfirmConfig? = null
)
