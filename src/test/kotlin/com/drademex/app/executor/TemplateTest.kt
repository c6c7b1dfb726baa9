/*
 * Checks the two text parsers that flows depend on. Template finds `$name.step` references in text
 * and fills them from nested maps, lists and phone inputs. ScreenTemplate turns a line with
 * `{name:kind=link}` placeholders into a matcher that takes whole screen lines only. Both tests
 * work against one fixed variable map. Both check that bad input throws the parser's own exception
 * rather than giving a partial result.
 */
package com.drademex.app.executor

import com.drademex.app.executor.ScreenTemplate.Kind
import com.drademex.app.executor.ScreenTemplate.Placeholder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reference and screen-line rules that flows rest on. */
@RunWith(RobolectricTestRunner::class)
class TemplateTest {
    /**
     * A phone input holds both its number and its network. A bare reference to it prints the
     * number, and `.network` reaches the other field.
     */
    private val phone = phoneInput(mapOf("number" to "0241234567", "network" to "mtn_gh"))
    /**
     * The second test's failures depend on these shapes: `balance` has only two entries, and
     * `screens.done.rows` is a list. The list comes back whole from `value` but throws when
     * rendered into text.
     */
    private val vars = mapOf(
        "inputs" to mapOf("amount" to "50", "phone" to phone),
        "balance" to listOf("Balance: GHS 12.50", "12.50"),
        "screens" to mapOf("done" to mapOf("rows" to listOf(mapOf("id" to "1")))),
    )

    @Test
    fun referencesFillFromMapsListsAndPhoneInputsAndALoneDollarStays() {
        assertEquals(
            listOf(
                Template.Reference("inputs", listOf(Template.Field("phone"), Template.Field("network"))),
                Template.Reference("balance", listOf(Template.Index(1))),
            ),
            Template.references("To \$inputs.phone.network: \${balance.1}GHS"),
        )
        // A phone input prints its number; a sentence's full stop is no step.
        assertEquals("Send 50 to 0241234567 (mtn_gh).", Template.render("Send \$inputs.amount to \$inputs.phone (\${inputs.phone.network}).", vars))
        // The braces close the reference, so the `x` right after it stays plain text.
        assertEquals("GHS 12.50x", Template.render("GHS \${balance.1}x", vars))
        // A regex's anchor and a price stay as written.
        assertEquals("^Balance: (\\d+)$ costs $5", Template.render("^Balance: (\\d+)$ costs $5", vars))
        // One whole reference keeps its value; anything more is text.
        assertEquals(listOf(mapOf("id" to "1")), Template.value("\$screens.done.rows", vars))
        // With text before the reference, `value` renders the whole source to a string instead of
        // returning the element itself.
        assertEquals("= 12.50", Template.value("= \$balance.1", vars))
    }

    @Test
    fun aReferenceThatCannotBeFilledThrows() {
        // Each source fails for its own reason. In order: an unknown root, a missing key, index 2
        // past a two-entry list, a field step on a string, a map with nothing printable, and a
        // list rendered into text.
        for (source in listOf("\$pin", "\$inputs.pin", "\$balance.2", "\$inputs.amount.x", "\$inputs", "\${screens.done.rows}")) {
            try {
                Template.render(source, vars)
                fail("$source rendered")
            } catch (expected: TemplateException) {
            }
        }
    }

    @Test
    fun screenTemplatePlaceholdersMatchTheirKindOnTheWholeLine() {
        // The doubled braces in `{{ok}}` are a literal brace pair, which is why the matched lines
        // end in `{ok}` or `{OK}`. The double blank before the phone placeholder still matches a
        // single space.
        val template = ScreenTemplate.parse("Send {amount:money=\$inputs.amount} to  {to:phone} {name}? {{ok}}")
        assertEquals(
            listOf(Placeholder("amount", Kind.MONEY, "\$inputs.amount"), Placeholder("to", Kind.PHONE, null), Placeholder("name", Kind.TEXT, null)),
            template.placeholders,
        )
        // Case and runs of blanks do not count.
        assertEquals(
            mapOf("amount" to "GHS 1,005.00", "to" to "+233 24 123 4567", "name" to "AMA MENSAH"),
            template.match("send   GHS 1,005.00 to +233 24 123 4567 AMA MENSAH? {OK}"),
        )
        // A currency sign joined to the digits still counts as money, and a local number without
        // spaces counts as a phone.
        assertEquals(mapOf("amount" to "GH₵5", "to" to "0241234567", "name" to "Kofi"), template.match("Send GH₵5 to 0241234567 Kofi? {ok}"))
        // A word where money is expected fails the whole match, so the result is null rather than
        // a map with fewer entries.
        assertNull(template.match("Send five to 0241234567 Kofi? {ok}"))
        // Extra text after the last token fails, since the template has to cover the whole line.
        assertNull(template.match("Send 5 to 0241234567 Kofi? {ok} now"))
        // A link's own braces are counted, so a braced reference fits in it.
        assertEquals("\${inputs.amount}", ScreenTemplate.parse("Pay {a:money=\${inputs.amount}}").placeholders.single().link)

        // In order: an unknown kind, an unclosed brace, an unopened brace, a name starting with a
        // digit, an empty link, and a name used twice.
        for (source in listOf("{x:date}", "{x", "x}", "{1x}", "{x:money=}", "{x} {x}")) {
            try {
                ScreenTemplate.parse(source)
                fail("$source parsed")
            } catch (expected: ScreenTemplateException) {
            }
        }
    }
}
