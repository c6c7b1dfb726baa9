package com.drademex.app.fayalink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Per-row outcome. */
@Serializable
data class RowResult(
    @SerialName("client_id") val clientId: JsonElement? = null,
    val status: String,
    val id: Long? = null,
    val errors: List<String> = emptyList(),
)
