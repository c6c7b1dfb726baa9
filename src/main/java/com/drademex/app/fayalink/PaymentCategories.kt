package com.drademex.app.fayalink

/** Decides which category a payment lands under, and offers a default.
 *
 *  No Android types here, so the suggestion is unit-testable on the host. */
class PaymentCategories(
    categories: List<FayaLinkStore.PhoneCategory>,
    private val remembered: Map<Pair<String, String>, Long>,
) {
    /** The categories that may be chosen between: all that aren't archived. */
    private val active: List<FayaLinkStore.PhoneCategory> = categories.filter { !it.archived }

    /** The active category whose name matches [name] (compared by name key),
     *  restricted to categories that suit [direction]; null if [name] is blank
     *  or nothing matches. */
    fun named(name: String?, direction: String): FayaLinkStore.PhoneCategory? {
        val key = name?.let { FayaLinkStore.nameKey(it) }.orEmpty()
        // A null or empty key names nothing, so nothing is matched.
        if (key.isEmpty()) return null
        return active.firstOrNull {
            suits(it, direction) && FayaLinkStore.nameKey(it.name) == key
        }
    }

    /** The category to apply by default, or null. Sources, strongest first:
     *   - the category named by [ruleCategory];
     *   - the category remembered for this counterparty and direction;
     *   - the category named by [payeeCategory]. */
    fun suggested(
        direction: String,
        counterparty: String?,
        ruleCategory: String?,
        payeeCategory: String?,
    ): FayaLinkStore.PhoneCategory? {
        // Memory is keyed by direction and counterparty together, so a null counterparty never
        // finds one.
        val rememberedId = counterparty?.let { remembered[direction to it] }
        return named(ruleCategory, direction)
            ?: active.firstOrNull {
                // A remembered id only counts while that category is still active and suits the
                // direction; otherwise the payee category is tried next.
                rememberedId != null && it.id == rememberedId && suits(it, direction)
            }
            ?: named(payeeCategory, direction)
    }

    /** The category one row settles into: the chosen one if a choice was made,
     *  else the one its reference names, else the suggestion. */
    fun categoryOf(
        chosen: Boolean,
        choice: Long?,
        reference: String?,
        direction: String,
        counterparty: String?,
        ruleCategory: String?,
        payeeCategory: String?,
    ): Long? =
        if (chosen) choice
        else (named(reference, direction)
            ?: suggested(direction, counterparty, ruleCategory, payeeCategory))?.id

    /**
     * A "neutral" direction accepts a category of any direction; any other direction must equal
     * the category's own.
     */
    private fun suits(category: FayaLinkStore.PhoneCategory, direction: String) =
        direction == "neutral" || category.direction == direction
}
