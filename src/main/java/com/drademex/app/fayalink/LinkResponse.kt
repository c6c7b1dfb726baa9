package com.drademex.app.fayalink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response to a device link request. */
@Serializable
data class LinkResponse(
    @SerialName("device_key") val deviceKey: String,
    val device: DeviceJson,
    val space: SpaceJson,
)
