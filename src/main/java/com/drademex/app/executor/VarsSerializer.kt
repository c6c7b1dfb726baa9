/*
 * Decoding runs in two passes: the delegate first reads the input as a map of string keys to raw
 * YamlNodes, then each node is turned into a plain value. Tagged nodes unwrap to their inner node,
 * a null node aborts decoding with its path, and encoding always throws.
 */
package com.drademex.app.executor

import com.charleskorn.kaml.YamlList
import com.charleskorn.kaml.YamlMap
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.YamlNull
import com.charleskorn.kaml.YamlScalar
import com.charleskorn.kaml.YamlTaggedNode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Reads flow vars as plain values: scalars as their content, maps and lists recursively.
object VarsSerializer : KSerializer<Map<String, Any?>> {
    /**
     * Sharing the delegate's descriptor makes the format treat this as an ordinary string-keyed
     * map.
     */
    private val delegate = MapSerializer(String.serializer(), YamlNode.serializer())
    override val descriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): Map<String, Any?> =
        delegate.deserialize(decoder).mapValues { (_, node) -> node.toValue() }

    override fun serialize(encoder: Encoder, value: Map<String, Any?>) {
        throw SerializationException("flow vars are read-only")
    }

    /**
     * Scalars stay strings, so `limit: 3` yields "3" and not an Int; map keys take their key
     * scalar's content.
     */
    private fun YamlNode.toValue(): Any? = when (this) {
        is YamlScalar -> content
        is YamlMap -> entries.mapKeys { (key, _) -> key.content }.mapValues { (_, node) -> node.toValue() }
        is YamlList -> items.map { item -> item.toValue() }
        is YamlTaggedNode -> innerNode.toValue()
        is YamlNull -> throw SerializationException("null var at ${path.toHumanReadableString()}")
    }
}
