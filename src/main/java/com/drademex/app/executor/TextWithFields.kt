package com.drademex.app.executor

/**
 * A value that prints as [text] and whose [fields] are read as a map's entries, such as a phone
 * input: templates print its number, and a condition reads `$inputs.phone.network` as a field.
 */
class TextWithFields(val text: String, fields: Map<String, Any?>) : Map<String, Any?> by fields {
    override fun toString() = text
}
