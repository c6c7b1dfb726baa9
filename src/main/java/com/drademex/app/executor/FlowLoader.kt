/*
 * Parses flow YAML into FlowConfig using strict decoding and defines the pattern a dial code must
 * match.
 */
package com.drademex.app.executor

import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration

/**
 * Strict mode makes unknown keys fail instead of being ignored.
 */
private val yaml = Yaml(configuration = YamlConfiguration(strictMode = true))

val FLOW_CODE = Regex("^[*#][0-9*#]*#$")

@Throws(FlowConfigException::class)
fun parseFlow(text: String, path: String = "flow"): FlowConfig =
    try {
        yaml.decodeFromString(FlowConfig.serializer(), text)
    } catch (e: Exception) {
        // Any decoding error is rethrown with the path in front, which is flow: by default.
        throw FlowConfigException("$path: ${e.message}", e)
    }
