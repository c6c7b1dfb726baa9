package com.drademex.app.fayalink

import kotlinx.serialization.Serializable

/**
 * One configured mobile money line. A legacy single-SIM entry has [subscriptionIds] empty, falling back to [subscriptionId].
 */
@Serializable
data class PhoneAccount(
    val key: String,
    val providerId: String,
    val maskedNumber: String,
    val subscriptionId: Int? = null,
    val subscriptionIds: List<Int> = emptyList(),
    val networks: List<String> = emptyList(),
    val masks: List<String> = emptyList(),
) {

    /** this line's SIM(s): [subscriptionIds] when set, else the legacy single [subscriptionId]. */
    val sims: List<Int> get() = subscriptionIds.ifEmpty { listOfNotNull(subscriptionId) }

    /** the current network label for a SIM on this line (parallel to [subscriptionIds]). */
    fun networkOn(subscriptionId: Int): String? =
        networks.getOrNull(subscriptionIds.indexOf(subscriptionId))
}
