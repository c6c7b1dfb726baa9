package com.drademex.app.executor

/**
 * Fills `$name.path` and `${name.path}` references in flow texts from the flow's vars.
 *
 * A reference is a var's name followed by `.field` steps into maps and `.0` steps into lists,
 * as in `$inputs.amount`, `$screens.confirm.name` or `$balance.1` (the groups an `extract`
 * action stored). The braced form lets text follow the reference directly. A `$` that starts no
 * reference stays as written, so a regex's `$` anchor survives.
 */
object Template {
    /** One step of a reference's path. */
    sealed interface Segment

    /** A map key, or the field of a phone input. */
    data class Field(val name: String) : Segment

    /** A list position, as in the groups an `extract` action stores; 0 is the whole match. */
    data class Index(val index: Int) : Segment

    /** A reference as written: its var's name and the path below it. */
    data class Reference(val root: String, val segments: List<Segment>) {
        override fun toString() = "\$" + (listOf(root) + segments.map {
            when (it) {
                is Field -> it.name
                is Index -> it.index.toString()
            }
        }).joinToString(".")
    }

    private const val NAME = "[A-Za-z_][A-Za-z0-9_]*"

    /** A step is taken only when a name or digits follow the dot, so a sentence's full stop stays text. */
    private const val PATH = "$NAME(?:\\.(?:$NAME|[0-9]+))*"

    private val REFERENCE = Regex("\\$(?:\\{($PATH)\\}|($PATH))")

    /** The references in [source], in order. */
    fun references(source: String): List<Reference> =
        REFERENCE.findAll(source).map { reference(it) }.toList()

    /**
     * [source] with every reference replaced by its value's text.
     *
     * @throws TemplateException when a reference cannot be filled, or names a map or list.
     */
    @Throws(TemplateException::class)
    fun render(source: String, vars: Map<String, Any?>): String =
        REFERENCE.replace(source) { match ->
            val reference = reference(match)
            text(reference, lookup(reference, vars))
        }

    /**
     * The referenced value itself when [source] is exactly one reference (an output may be a
     * list of rows), otherwise the rendered text.
     *
     * @throws TemplateException when a reference cannot be filled.
     */
    @Throws(TemplateException::class)
    fun value(source: String, vars: Map<String, Any?>): Any {
        val whole = REFERENCE.matchEntire(source) ?: return render(source, vars)
        return lookup(reference(whole), vars)
    }

    private fun reference(match: MatchResult): Reference {
        val path = (match.groups[1] ?: match.groups[2])!!.value.split('.')
        return Reference(
            path.first(),
            path.drop(1).map { step -> step.toIntOrNull()?.let(::Index) ?: Field(step) },
        )
    }

    /** Walks [reference] down from its root; a missing key, a short list or a null fails. */
    private fun lookup(reference: Reference, vars: Map<String, Any?>): Any {
        if (reference.root !in vars) throw TemplateException("$reference: no var ${reference.root}")
        var value: Any? = vars[reference.root]
        for (segment in reference.segments) {
            val current = value
            value = when {
                // A map is read by key, digits included; a phone input's fields are its entries.
                current is Map<*, *> -> {
                    val key = if (segment is Field) segment.name else (segment as Index).index.toString()
                    if (key !in current.keys) throw TemplateException("$reference: no field $key")
                    current[key]
                }
                current is List<*> && segment is Index -> current.getOrNull(segment.index)
                    ?: throw TemplateException("$reference: no item ${segment.index}")
                else -> throw TemplateException("$reference: cannot step into ${current?.javaClass?.simpleName}")
            }
        }
        return value ?: throw TemplateException("$reference: no value")
    }

    /** A phone input prints its number; a map or a list has no single text. */
    private fun text(reference: Reference, value: Any): String = when (value) {
        is TextWithFields -> value.text
        is Map<*, *>, is List<*> -> throw TemplateException("$reference is not a text value")
        else -> value.toString()
    }
}
