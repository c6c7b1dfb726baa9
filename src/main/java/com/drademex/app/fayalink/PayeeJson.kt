package com.drademex.app.fayalink

import kotlinx.serialization.Serializable

/**
 * A payee as it is serialized: a [match] template, a [category] id, and an
 * optional [direction].
 */
@Serializable
data class PayeeJson(
    val match: String,
    val category: String,
    val direction: String? = null,
)
