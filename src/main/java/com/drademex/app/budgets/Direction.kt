package com.drademex.app.budgets

/**
 * Which way money moved, as the budgets screen reads it.
 */
enum class Direction(val wire: String) {
    IN("in"),
    OUT("out"),
    NEUTRAL("neutral"),
    ;

    /**
     * An unknown wire string makes single throw. Wire values must stay unique, since a duplicate
     * also makes it throw.
     */
    companion object {
        /** Throws on anything else. */
        fun of(wire: String): Direction = entries.single { it.wire == wire }
    }
}
