/*
 * Holds one serializable action entry, and any field missing when decoded takes its default.
 */
package com.drademex.app.executor

import kotlinx.serialization.Serializable

/**
 * The msg default holds the literal text $response, because the dollar sign is escaped and not
 * interpolated.
 */
@Serializable
data class ActionConfig(
    val type: String,
    val value: String = "",
    val setVar: String = "",
    val msg: String = "Unexpected Response:\n\n\$response",
    @Serializable(with = VarsSerializer::class)
    val vars: Map<String, Any?> = emptyMap(),
    val on: OnConfig = OnConfig(),
)
