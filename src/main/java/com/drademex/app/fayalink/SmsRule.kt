package com.drademex.app.fayalink

/**
 * One compiled rule: a [match] template anchoring the SMS shape, a [type] (a transaction event
 * slug, or null for "ignore"), and named [fields] patterns sharing those placeholder names.
 */
class SmsRule(
    private val match: SmsTemplate,
    val type: String?,
    private val fields: Map<String, SmsTemplate>,
    /** Free-text rule category. */
    val category: String? = null,
) {
    /** True when this rule silences the SMS rather than recording it. */
    val ignore: Boolean
        get() = type == null

    /** The field values this rule extracts from [sms], or null if [match] doesn't recognize it. */
    fun read(sms: String): Map<String, String>? {
        // Matching runs on the normalized body, so templates need not handle doubled or unicode
        // spaces.
        val captured = match.values(normalizeSms(sms)) ?: return null
        // Values pair with placeholders by position; a repeated placeholder name keeps its last
        // value.
        val byName = match.placeholders
            .mapIndexed { index, placeholder ->
                val value = captured[index]
                // Money captures become a bare number, e.g. "GH₵ 1,250.00" becomes "1250.00".
                val normalized = if (placeholder.kind == SmsTemplate.Kind.MONEY) {
                    plainMoney(value)
                } else {
                    value
                }
                placeholder.name to normalized
            }
            .toMap()
        // Fields are filled from the match's placeholders; a field naming a placeholder absent
        // from match throws.
        return fields.mapValues { (fieldName, template) ->
            val rendered = template.segments.joinToString("") { segment ->
                when (segment) {
                    is SmsTemplate.Literal -> segment.text
                    is SmsTemplate.Placeholder -> byName.getValue(segment.name)
                }
            }
            if (fieldName == "currency") currencyCode(rendered) else rendered
        }
    }

    companion object {
        fun of(json: RuleJson): SmsRule = SmsRule(
            match = SmsTemplate.parse(json.match),
            type = json.type,
            fields = json.fields.mapValues { (_, pattern) -> SmsTemplate.parse(pattern) },
            category = json.category,
        )
    }
}
