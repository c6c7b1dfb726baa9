/*
 * Reads one flow input from YAML by decoding it as a map of raw kaml nodes, then checking each key
 * by hand. Condition errors from whenOf and every shape error surface as SerializationException,
 * and writing an input back always throws.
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

object InputConfigSerializer : KSerializer<InputConfig> {
    /**
     * Keys not read below are accepted and ignored.
     */
    private val delegate = MapSerializer(String.serializer(), YamlNode.serializer())

    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: InputConfig) {
        throw SerializationException("flow inputs are read-only")
    }

    override fun deserialize(decoder: Decoder): InputConfig {
        val map = delegate.deserialize(decoder)
        val conditions = try {
            val whenNode = map["when"]
            whenNode?.let { whenOf(it) } ?: emptyList()
        } catch (failure: ConditionException) {
            // Rewrapped so condition errors surface as the serializer's own exception type.
            throw SerializationException(failure.message)
        }
        val refuse = map["refuseNetworks"]
        val networks = if (refuse == null) {
            emptyList()
        } else if (refuse !is YamlList) {
            throw SerializationException("refuseNetworks is a list of carrier ids")
        } else {
            // One non-scalar item fails the whole list.
            refuse.items.map { (it as? YamlScalar)?.content
                ?: throw SerializationException("refuseNetworks is a list of carrier ids") }
        }
        return InputConfig(
            type = InputType.of(requireText(map, "type")),
            label = requireText(map, "label"),
            `when` = conditions,
            optional = (map["optional"] as? YamlScalar)?.content == "true",
            refuseNetworks = networks,
        )
    }

    /**
     * Missing, non-scalar and blank values all fail, so label: " " throws "an input needs a
     * label".
     */
    private fun requireText(map: Map<String, YamlNode>, key: String): String =
        (map[key] as? YamlScalar)?.content?.takeIf { it.isNotBlank() }
            ?: throw SerializationException("an input needs a $key")
}
