package com.drademex.app.fayalink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when status, device, space, linked_accounts or categories is absent; only the
 * three categorised fields fall back to defaults.
 */
@Serializable
data class DeviceResponse(
    val status: String,
    val device: DeviceJson,
    val space: SpaceJson,
    @SerialName("linked_accounts") val linkedAccounts: List<LinkedAccountJson>,
    val categories: List<CategoryJson>,
    // Empty when omitted in the JSON.
    val categorised: List<CategorisedJson> = emptyList(),
    // Omitted in the JSON → null.
    @SerialName("categorised_until") val categorisedUntil: String? = null,
    // Omitted in the JSON → false.
    @SerialName("categorised_more") val categorisedMore: Boolean = false,
)
