/*
 * Budget scope kinds, each tied to the string form used on the wire.
 */
package com.drademex.app.budgets

enum class Kind(val wire: String) {
    ALL("all"),
    ACCOUNT("account"),
    CATEGORY("category"),
    PERSON("person");

    companion object {
        /**
         * single throws NoSuchElementException when no entry has this wire string.
         */
        fun of(wire: String): Kind = entries.single { it.wire == wire }
    }
}
