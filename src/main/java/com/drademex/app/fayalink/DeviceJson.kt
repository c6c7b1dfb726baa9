package com.drademex.app.fayalink

import kotlinx.serialization.Serializable

/** A linked device as a Space describes it. */
@Serializable
data class DeviceJson(val id: Long, val label: String)
