package com.drademex.app.fayalink

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The version number is not part of either hash.
 */
@Serializable
data class RulesSnapshot(
    val version: Int,
    val carriers: List<CarrierRules>,
    val accounts: List<PhoneAccount>,
) {
    /** SHA-256 hex of the carrier rules encoded as JSON. */
    fun rulesHash(): String = sha256Hex(json.encodeToString(ListSerializer(CarrierRules.serializer()), carriers))

    /** SHA-256 hex of the phone accounts encoded as JSON. */
    fun accountsHash(): String = sha256Hex(json.encodeToString(ListSerializer(PhoneAccount.serializer()), accounts))

    companion object {
        // Decoding drops unknown keys, so both hashes cover only known fields; fields left at
        // their default values are not encoded either.
        private val json = Json { ignoreUnknownKeys = true }
        fun decode(text: String): RulesSnapshot = json.decodeFromString(RulesSnapshot.serializer(), text)
    }
}
