/*
 * Decodes a `when` node by reading it as a raw YamlNode and passing it to whenOf, which produces
 * the condition strings; encoding always throws.
 */
package com.drademex.app.executor

import com.charleskorn.kaml.YamlNode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Reads a `when` node into its list of conditions.
object WhenSerializer : KSerializer<List<String>> {
    private val delegate = YamlNode.serializer()
    override val descriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): List<String> = try {
        whenOf(delegate.deserialize(decoder))
    } catch (e: ConditionException) {
        // Callers of the decoder then see a SerializationException that carries the same message.
        throw SerializationException(e.message)
    }

    override fun serialize(encoder: Encoder, value: List<String>) {
        throw SerializationException("flow conditions are read-only")
    }
}
