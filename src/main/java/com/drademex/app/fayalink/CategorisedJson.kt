/*
 * Serializable record tying a client id to an optional category id and a categorisation time
 * string.
 */
package com.drademex.app.fayalink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys; category_id has no default, so the key must be present
 * even when its value is null.
 */
@Serializable
data class CategorisedJson(
    @SerialName("client_id") val clientId: String,
    @SerialName("category_id") val categoryId: Long?,
    @SerialName("categorised_at") val categorisedAt: String,
)
