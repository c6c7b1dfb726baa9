package com.drademex.app.executor

import kotlinx.serialization.Serializable

/**
 * A step's `screen:` block: [match] is the screen's first line; [extract] lines must be shown and
 * [ifShown] lines may be; [rows] are matched against every line after the first, keyed by name.
 * Each is a [ScreenTemplate].
 */
@Serializable
data class ScreenConfig(
    val match: String,
    val extract: List<String> = emptyList(),
    val ifShown: List<String> = emptyList(),
    val rows: Map<String, String> = emptyMap(),
)
