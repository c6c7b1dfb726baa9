/*
 * Serializable body pairing a code with the install id, label and app version, sent with
 * snake_case keys.
 */
package com.drademex.app.fayalink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkRequest(
    val code: String,
    @SerialName("install_id") val installId: String,
    val label: String,
    @SerialName("app_version") val appVersion: String,
)
