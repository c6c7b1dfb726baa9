@file:JvmName("ConditionKt")

package com.drademex.app.executor

import com.charleskorn.kaml.YamlList
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.YamlScalar

/**
 * Shared by all three shape errors: a non-scalar item, an empty list, or any other node.
 */
private const val WHEN_SHAPE =
    "when must be a condition or a list of conditions"

/**
 * Reads a `when` field: a single condition or a non-empty list of conditions.
 */
fun whenOf(node: YamlNode): List<String> = when (node) {
    is YamlScalar -> listOf(node.content)
    is YamlList -> node.items.map { (it as? YamlScalar)?.content ?: throw ConditionException(WHEN_SHAPE) }
        .also { if (it.isEmpty()) throw ConditionException(WHEN_SHAPE) }
    else -> throw ConditionException(WHEN_SHAPE)
}
