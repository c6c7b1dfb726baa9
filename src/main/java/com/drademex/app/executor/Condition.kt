package com.drademex.app.executor

/**
 * A test on a flow input, written as `$inputs.<name>[.<field>]` followed by
 * `== value`, `!= value` or `in [a, b]`.
 */
class Condition private constructor(
    private val source: String,
    val input: String,
    val field: String?,
    val op: Op,
    val values: List<String>,
) {
    enum class Op { EQUALS, DIFFERS, ONE_OF }

    /** The input this condition reads, as written in a flow. */
    val reference get() = "\$inputs.$input" + (field?.let { ".$it" } ?: "")

    /**
     * @throws ConditionException when the input is missing or the wrong type.
     */
    fun holds(inputs: Map<String, Any?>): Boolean {
        // A missing input throws instead of being compared as text.
        if (input !in inputs) throw ConditionException("no input $input")

        val subject = inputs[input]
        // A map input must be read through a field; its own text is never compared.
        if (field == null && subject is Map<*, *>) {
            throw ConditionException("\$inputs.$input is not a text value")
        }
        val actual = if (field != null) {
            // A field on a non-map input, or a key the map lacks, both throw.
            if (subject is Map<*, *> && field in subject.keys) {
                subject[field].toString()
            } else {
                throw ConditionException("no field $input.$field")
            }
        } else {
            subject.toString()
        }
        return when (op) {
            // single() relies on parse giving == and != exactly one value.
            Op.EQUALS -> actual == values.single()
            Op.DIFFERS -> actual != values.single()
            Op.ONE_OF -> actual in values
        }
    }

    /** Equal when reference, operator and the set of values match, whatever their order. */
    override fun equals(other: Any?) = other is Condition &&
        other.input == input &&
        other.field == field &&
        other.op == op &&
        other.values.toSet() == values.toSet()

    /**
     * Hashes the set of values, so "in [a, b]" and "in [b, a]" agree with equals.
     */
    override fun hashCode() = listOf(input, field, op, values.toSet()).hashCode()

    /**
     * The trimmed text as written.
     */
    override fun toString() = source

    companion object {
        /**
         * Also used inside the IN pattern's character class, so "in" may be followed by a tab or
         * newline.
         */
        private const val SPACE = " \t\n\r\u000C\u000B"

        private fun String.trimSpace(): String = trim { it in SPACE }

        /** Rejects [source] with a message naming what was expected. */
        private fun parseFail(source: String, detail: String): Nothing =
            throw ConditionException("$source: $detail")

        fun parse(source: String): Condition {
            val s = source.trimSpace()
            val head = REFERENCE.find(s) ?: parseFail(s, "a condition starts with \$inputs.<name>")
            // For "$inputs.kind.code == x", head is "$inputs.kind.code" and rest is "== x".
            val rest = s.substring(head.range.last + 1).dropWhile { it in SPACE }
            val op: Op
            val values: List<String>
            when {
                rest.startsWith("==") || rest.startsWith("!=") -> {
                    val value = rest.substring(2).trimSpace()
                    if (!LITERAL.matches(value)) parseFail(s, "expected a value after ${rest.take(2)}")
                    op = if (rest.startsWith("==")) Op.EQUALS else Op.DIFFERS
                    values = listOf(value)
                }
                // IN only matches at the start, so substring(2) drops exactly "in".
                IN.containsMatchIn(rest) -> {
                    val list = rest.substring(2).trimSpace()
                    if (!(list.startsWith("[") && list.endsWith("]"))) parseFail(s, "expected a list [a, b] after in")
                    op = Op.ONE_OF
                    // "[a, b]" gives [a, b]; "[]" and "[a,,b]" contain an empty item, which fails
                    // LITERAL and is rejected.
                    values = list.substring(1, list.length - 1)
                        .split(",")
                        .map { it.trimSpace().also { item -> if (!LITERAL.matches(item)) parseFail(s, "expected a list [a, b] after in") } }
                }
                else -> parseFail(s, "expected ==, != or in")
            }
            return Condition(s, head.groupValues[1], head.groups[2]?.value, op, values)
        }

        fun parseAll(sources: List<String>): List<Condition> = sources.map { parse(it) }

        /**
         * False as soon as a condition that can be evaluated does not hold;
         * otherwise throws the first [ConditionException] met, if any.
         */
        fun allHold(conditions: List<Condition>, inputs: Map<String, Any?>): Boolean {
            // A definite false outranks an error, so evaluation continues past failures and only
            // rethrows the first.
            var error: ConditionException? = null
            for (condition in conditions) {
                try {
                    if (!condition.holds(inputs)) return false
                } catch (e: ConditionException) {
                    if (error == null) error = e
                }
            }
            if (error != null) throw error
            return true
        }

        /**
         * No spaces, quotes or commas, which keeps list splitting on commas unambiguous.
         */
        private val LITERAL = Regex("[A-Za-z0-9_.+-]+")

        // `in` and not `ine`, not `initial`: the character after is what separates
        // them.
        private val IN = Regex("^in(?=[$SPACE\\[])")

        private val REFERENCE = Regex("^\\\$inputs\\.([A-Za-z_][A-Za-z0-9_]*)(?:\\.([A-Za-z_][A-Za-z0-9_]*))?")
    }
}
