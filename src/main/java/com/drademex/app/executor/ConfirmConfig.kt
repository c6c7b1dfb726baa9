/*
 * Serializable confirmation prompt with a title, a message and named detail templates, which
 * default to none.
 */
package com.drademex.app.executor

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmConfig(
    val title: String,
    val message: String,
    @Serializable(DetailsSerializer::class) val details: Map<String, List<String>> = emptyMap(),
)
