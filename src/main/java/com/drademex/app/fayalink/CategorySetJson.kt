package com.drademex.app.fayalink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The `categories` object of a link's response: when the book's categories were last set. */
@Serializable
internal data class CategorySetJson(
    @SerialName("categorised_at") val categorisedAt: String? = null,
)
