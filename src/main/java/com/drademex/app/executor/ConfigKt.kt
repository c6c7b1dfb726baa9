@file:JvmName("ConfigKt")

package com.drademex.app.executor

/** Default message for an unexpected response. */
const val UNEXPECTED_RESPONSE_MSG =
    "Unexpected Response:\n\n\$response"

/**
 * A phone input: its `number` as text, with every entry kept as a field under
 * its key's text.
 */
fun phoneInput(value: Map<*, *>): TextWithFields = TextWithFields(
    value["number"].toString(),
    value.entries.associate { (key, raw) ->
        key.toString() to raw
    },
)
