package com.drademex.app.fayalink

import kotlinx.serialization.Serializable

/** A single pattern rule. */
@Serializable
data class RuleJson(
    val match: String,
    val type: String? = null,
    val fields: Map<String, String> = emptyMap(),
    val category: String? = null,
)
