package com.drademex.app.executor

import kotlinx.serialization.Serializable

/* `when` is a Kotlin keyword, so the property is quoted. The serializer
   turns the condition node into its list before it gets here. */
@Serializable(with = InputConfigSerializer::class)
data class InputConfig(
    val type: InputType,
    val label: String,
    val `when`: List<String> = emptyList(),
    val optional: Boolean = false,
    /* Carrier ids this input refuses. */
    val refuseNetworks: List<String> = emptyList(),
)
