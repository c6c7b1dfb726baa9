package com.drademex.app.fayalink

/**
 * The compiled readers, memoised against the snapshot they were compiled from.
 *
 * The snapshot's identity decides whether the cached readers still apply.
 */
class CompiledRules {
    private var compiled: Pair<RulesSnapshot, Map<String, CarrierReader>>? = null

    fun of(snapshot: RulesSnapshot): Map<String, CarrierReader> = synchronized(this) {
        // Compared by identity: an equal but distinct snapshot is compiled again. Only the latest
        // snapshot is kept.
        compiled?.takeIf { (seen, _) -> seen === snapshot }?.second
            ?: snapshot.carriers
                .associate { carrier -> carrier.id to CarrierReader.of(carrier) }
                .also { built -> compiled = snapshot to built }
    }
}
