/*
 * Reads confirm details from YAML as a map from each name to a list of templates, where each value
 * may be a single text or a list of texts. Writing the details back is refused.
 */
package com.drademex.app.executor

import com.charleskorn.kaml.YamlList
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.YamlScalar
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DetailsSerializer : KSerializer<Map<String, List<String>>> {
    /**
     * Values are decoded as raw YAML nodes so each entry's shape can be checked before conversion,
     * and the shared descriptor makes the decoder see an ordinary map.
     */
    private val delegate = MapSerializer(String.serializer(), YamlNode.serializer())
    override val descriptor: SerialDescriptor = delegate.descriptor

    /**
     * A scalar becomes a one-item list, so amount: a gives [a]. Every list item must be a scalar,
     * and any other node kind fails with a message that names the key.
     */
    override fun deserialize(decoder: Decoder): Map<String, List<String>> =
        delegate.deserialize(decoder).mapValues { (key, node) ->
            when (node) {
                is YamlScalar -> listOf(node.content)
                is YamlList ->
                    node.items.map { item ->
                        if (item is YamlScalar) item.content
                        else throw SerializationException("confirm detail $key: a template is text")
                    }
                else -> throw SerializationException("confirm detail $key: a template or a list of templates")
            }
        }

    override fun serialize(encoder: Encoder, value: Map<String, List<String>>) =
        throw SerializationException("confirm details are read-only")
}
