/*
 * Defines the JSON body for linking a carrier account, with masked number and consent fields sent
 * under snake_case keys.
 */
package com.drademex.app.fayalink

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A null number or accountRef is left out of the output, since NEVER skips a property equal to its
 * default.
 */
@Serializable
data class LinkAccountRequest(
    val carrier: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val number: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) @SerialName("account_ref") val accountRef: String? = null,
    @SerialName("masked_number") val maskedNumber: String,
    @SerialName("consent_version") val consentVersion: String,
    @SerialName("consented_at") val consentedAt: String,
    val history: Boolean = true,
)
