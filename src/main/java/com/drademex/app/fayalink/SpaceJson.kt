package com.drademex.app.fayalink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// One space record as serialized in JSON; `url` is optional.
@Serializable
data class SpaceJson(
    val id: Long,
    val name: String,
    val currency: String,
    val timezone: String,
    @SerialName("account_salt") val accountSalt: String,
    val url: String? = null,
)
