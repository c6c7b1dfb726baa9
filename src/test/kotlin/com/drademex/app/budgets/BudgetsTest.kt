/*
 * Tests the budgets channel end to end. Each test clears the static singletons, launches a host
 * and writes a rules snapshot from a JSON file through the second channel. Payment messages then
 * reach the app in three ways: directly through recordSms, through a delivered broadcast picked up
 * by the receiver, and through catchUp reading the shadow SMS store. `paid` and `refund` take a
 * fresh transaction id from a counter, so two calls never build the same text, and duplicate
 * recording is tested by reusing one string. Amounts come back in minor units, so GHS 50.00 with a
 * 0.50 fee reads 5050.
 */
package com.drademex.app.budgets

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.impl.WorkManagerImpl
import com.drademex.app.MainActivity
import com.drademex.app.fayalink.FayaLink
import com.drademex.host.Answer
import com.drademex.host.DartSide.Companion.BUDGETS
import com.drademex.host.DartSide.Companion.FAYALINK
import com.drademex.host.Host
import com.drademex.host.HostRunner
import com.drademex.host.Radio
import com.drademex.host.SmsStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The budgets channel as Dart calls it, with payment SMS read by the PayCell rules in
 * stubs/examples (accounts 1111 on SIM 1 and 2222 on SIM 2).
 */
@RunWith(HostRunner::class)
class BudgetsTest {
    private lateinit var host: Host
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Grows by one per built message, giving each message in a test its own transaction ID.
     */
    private var transaction = 10_000_000

    @Before
    fun start() {
        // Cleared before launch as well as after, so a singleton left behind by another test class
        // is not reused.
        resetSingletons()
        host = Host.launch()
        host.dart.value(FAYALINK, "writeSnapshot", mapOf("json" to File("stubs/examples/paycell-rules.json").readText()))
    }

    @After
    fun resetSingletons() {
        // Each holds the application of the test that made it, whichever test class that was.
        for (owner in listOf(Budgets::class.java, FayaLink::class.java)) {
            // Budgets and FayaLink keep their instance in a static field; clearing it makes the
            // next use build one for this test's application.
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            // WorkManager's static instances are cleared for the same reason, so it is initialised
            // again against the current application.
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // Takes and discards any budget that an earlier test's notification tap left opened.
        Budgets.takeOpened()
    }

    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = host.dart.value(BUDGETS, method, args)

    /**
     * Builds the JSON that save takes, with id 0. A null target is written as JSON null rather
     * than left out.
     */
    private fun json(kind: String, target: String?, limit: Long = 10_000, name: String = kind, alert: Boolean = false, period: String = "monthly", start: Int = 1) =
        JSONObject(mapOf("id" to 0, "kind" to kind, "target" to (target ?: JSONObject.NULL), "limit" to limit, "currency" to "GHS",
            "period" to period, "start" to start, "name" to name, "alert" to alert)).toString()

    /**
     * save answers the stored budget's id as a number.
     */
    private fun save(kind: String, target: String?, name: String = kind, alert: Boolean = false) =
        (call("save", mapOf("json" to json(kind, target, name = name, alert = alert))) as Number).toLong()

    /** What each budget spent in its current period, by id. */
    private fun spent(): Map<Long, Long> = JSONArray(call("list") as String).let { rows ->
        (0 until rows.length()).associate { rows.getJSONObject(it).getLong("id") to rows.getJSONObject(it).getLong("spent") }
    }

    private fun paid(amount: String, fee: String, to: String, reference: String = "Food") =
        "Payment made for GHS $amount to $to. Fee GHS $fee. Reference: $reference. Transaction ID: ${transaction++}."

    private fun refund(amount: String, from: String) =
        "Payment received for GHS $amount from $from. Transaction ID: ${transaction++}."

    /**
     * recordSms answers the number of rows it recorded. A null subId leaves the SIM unnamed.
     */
    private fun record(body: String, subId: Int? = null) = call(
        "recordSms",
        mapOf("address" to "PayCell", "body" to body, "sentAt" to System.currentTimeMillis(), "subscriptionId" to subId),
    )

    /** Money in and out of [account] at any time until now, as `totals` answers it. */
    private fun totalsOf(account: String) =
        call("totals", mapOf("accountKeys" to listOf(account), "from" to 0L, "to" to System.currentTimeMillis() + 1000))

    /** Title and text of each notification posted since the last look, which dismisses them. */
    private fun posted(): List<String> = shadowOf(notifications).allNotifications
        .map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
        .also { notifications.cancelAll() }

    @Test
    fun budgetsOfEachKindSpendWhatTheirPaymentsCost() {
        // The category is named Food, which is the default reference in `paid`, so the category
        // budget catches only payments with that reference.
        val food = JSONObject(host.dart.value(FAYALINK, "addCategory", mapOf("name" to "Food", "direction" to "out")) as String).getLong("id")
        // One budget of each kind: all payments, one account, one category, and one person by
        // phone number.
        val all = save("all", null)
        val account = save("account", ACCOUNT_1)
        val category = save("category", "$food")
        val person = save("person", AMA_NUMBER)

        // Each payment spends its amount plus its fee: 50.00 + 0.50 gives 5050.
        assertEquals(1, record(paid("50.00", "0.50", JOHN), subId = 1))
        assertEquals(1, record(paid("20.00", "0.20", AMA, reference = "Rent"), subId = 2))
        // No SIM named: read under both accounts, one row each, one message.
        val both = paid("10.00", "0.10", KOFI, reference = "Airtime")
        assertEquals(2, record(both))
        // Recording the same message again adds no rows.
        assertEquals(0, record(both))
        // A message that is not a payment records nothing.
        assertEquals(0, record("Your PayCell balance is GHS 900.00."))

        // all: 5050 + 2020 + 1010 = 8080, with the message read under both accounts counted once.
        // Account 1: 5050 + 1010 = 6060. Category: only the Food payment, 5050. Person: the 2020
        // Rent payment.
        assertEquals(mapOf(all to 8080L, account to 6060L, category to 5050L, person to 2020L), spent())
        // Three payments, not four: the message recorded under both accounts is one payment to the
        // all budget.
        assertEquals(3, JSONArray(call("payments", mapOf("id" to all)) as String).length())
        // Counterparties are listed by their number in international form, each paid once.
        assertEquals(
            "[{\"number\":\"+233241234567\",\"count\":1},{\"number\":\"+233271234567\",\"count\":1},{\"number\":\"+233551234567\",\"count\":1}]",
            call("people"),
        )
        // Account 2 holds the 2020 payment on SIM 2 and the 1010 unnamed one, 3030 out in total.
        assertEquals("{\"in\":0,\"out\":3030}", totalsOf(ACCOUNT_2))

        call("delete", mapOf("id" to person))
        call("deleteAccount", mapOf("accountKey" to ACCOUNT_1))
        // Deleting account 1 removes its budget and its rows. all keeps account 2's 3030, and the
        // category drops to 0 because its Food payment was on account 1.
        assertEquals(mapOf(all to 3030L, category to 0L), spent())
    }

    @Test
    fun aRefundNetsOutOnlyWhatWasPaidToTheSameCounterparty() {
        val all = save("all", null)
        record(paid("50.00", "0.50", JOHN), subId = 1)
        // Capped at the 50.00 paid; the fee stays spent.
        record(refund("80.00", JOHN), subId = 1)
        // Nothing was paid to Ama, so her money nets nothing out.
        record(refund("20.00", AMA), subId = 1)

        // 5050 paid, less the refund capped at the 5000 paid, leaves the 50 fee; the second refund
        // nets nothing.
        assertEquals(mapOf(all to 50L), spent())
        val rows = JSONArray(call("payments", mapOf("id" to all)) as String)
        // Rows carry amounts without fees: the capped 5000 in and the 5000 out. The refund from
        // the other counterparty is not listed.
        assertEquals(
            listOf("in 5000", "out 5000"),
            (0 until rows.length()).map { rows.getJSONObject(it).let { row -> "${row.getString("direction")} ${row.getLong("amount")}" } },
        )
    }

    @Test
    fun alertsFireOncePerThresholdAndATapOpensTheirBudget() {
        // Both budgets use the default 10000 limit, which is 100 in major units, and have alerts
        // on.
        val ama = save("person", AMA_NUMBER, name = "Ama", alert = true)
        save("person", JOHN_NUMBER, name = "John", alert = true)
        assertEquals(true, call("notificationsAllowed"))

        record(paid("50.00", "0.50", AMA))
        // 5050 is about 50% of the limit, under the first threshold, so nothing is posted.
        assertEquals(emptyList<String>(), posted())
        record(paid("30.00", "0.30", AMA))
        // 5050 + 3030 = 8080 crosses 80%, giving one alert with 10000 - 8080 = 1920 left.
        val eighty = posted().single()
        assertTrue(eighty, eighty.matches(Regex("Ama is at 80%: GHS 80.80 of 100 spent\\. GHS 19.20 left for \\d+ days?\\.")))
        record(paid("1.00", "0.00", AMA))
        // 8180 stays between 80% and 100%, and the 80% alert has already fired, so nothing is
        // posted.
        assertEquals(emptyList<String>(), posted())

        // Straight past 100: only the 100 alert, and back under it the 80 alert stays quiet.
        record(paid("120.00", "1.20", JOHN))
        // 12120 is 2120 over the 10000 limit.
        val hundred = posted().single()
        assertTrue(hundred, hundred.matches(Regex("John is used up: GHS 121.20 of 100 this month, GHS 21.20 over\\. Resets \\d+ \\w+\\.")))
        record(refund("30.00", JOHN))
        // The refund takes the spend back to 9120.
        assertEquals(emptyList<String>(), posted())

        call("setPrivacy", mapOf("on" to true))
        // 8180 + 2000 = 10180 takes the first budget over 100%.
        record(paid("20.00", "0.00", AMA))
        // Kept before posted() cancels it, so its content intent can still be sent.
        val alert = shadowOf(notifications).allNotifications.single()
        assertEquals(listOf("Ama is used up: Amounts hidden. Open PennyPouch to see them."), posted())

        alert.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The tap's intent reaches the running activity as a new intent, which leaves the budget
        // ready to be taken.
        host.controller.newIntent(tap)
        assertEquals(ama, (call("takeOpenedBudget") as Number).toLong())
        assertNull(call("takeOpenedBudget"))

        // With notifications turned off for the app, notificationsAllowed answers false.
        shadowOf(notifications).setNotificationsEnabled(false)
        assertEquals(false, call("notificationsAllowed"))
    }

    @Test
    fun anIncomingPaymentSmsIsRecordedByTheReceiver() {
        val account = save("account", ACCOUNT_2)
        // The receiver reads a delivered broadcast only once RECEIVE_SMS is held.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        Radio.deliver(app, "PayCell", paid("40.00", "0.40", AMA), System.currentTimeMillis(), subId = 2)
        // Only the carrier's own senders are read.
        Radio.deliver(app, "+233241234567", paid("5.00", "0.00", AMA), System.currentTimeMillis(), subId = 2)
        // Only the 40.00 + 0.40 message on SIM 2 counts, giving 4040.
        assertEquals(mapOf(account to 4040L), spent())
    }

    @Test
    fun catchUpReadsTheInboxSinceTheLastCatchUp() {
        val now = System.currentTimeMillis()
        SmsStore.put("PayCell", paid("50.00", "0.50", JOHN), now - MINUTE, subId = 1)
        SmsStore.put("PayCell", "Your PayCell balance is GHS 900.00.", now - MINUTE)
        SmsStore.put("Bank", paid("70.00", "0.00", JOHN), now - MINUTE, subId = 1)
        // Without READ_SMS, catchUp answers null rather than a count.
        assertNull(call("catchUp"))

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // Of the three stored messages, only the payment from the rules' sender counts. The
        // balance text is not a payment, and the other sender is not read.
        assertEquals(1, call("catchUp"))
        // Stored late with an older date: before the last catch-up, so passed over.
        SmsStore.put("PayCell", paid("10.00", "0.10", JOHN), now - 2 * MINUTE, subId = 1)
        // Dated after the last catch-up, so it is read.
        SmsStore.put("PayCell", paid("20.00", "0.20", JOHN), System.currentTimeMillis() + 1000, subId = 1)
        assertEquals(1, call("catchUp"))
        // 5050 + 2020 = 7070; the back-dated 1010 is left out.
        assertEquals("{\"in\":0,\"out\":7070}", totalsOf(ACCOUNT_1))

        // New rules read the whole inbox again; what was recorded before is not new.
        val rules = File("stubs/examples/paycell-rules.json").readText().replace("[\"PayCell\"]", "[\"PayCell\", \"Bank\"]")
        host.dart.value(FAYALINK, "writeSnapshot", mapOf("json" to rules))
        // The back-dated payment and the second sender's payment are now new, 2 in all; the two
        // recorded earlier are not counted again.
        assertEquals(2, call("catchUp"))
        // 7070 + 1010 + 7000 = 15080.
        assertEquals("{\"in\":0,\"out\":15080}", totalsOf(ACCOUNT_1))
    }

    @Test
    fun aBadBudgetIsAnsweredWithAnError() {
        // Each of these is answered as IllegalArgumentException with no message: broken JSON,
        // missing fields, a zero limit, a non-numeric category target, and an unknown kind.
        for (text in listOf("{", "{\"id\":0}", json("all", null, limit = 0), json("category", "food"), json("gift", null))) {
            assertEquals(text, Answer.Error("budgets", "IllegalArgumentException", null), host.dart.call(BUDGETS, "save", mapOf("json" to text)))
        }
        // A start of 8 is out of range for a weekly period and fails as a DateTimeException.
        assertEquals(
            Answer.Error("budgets", "DateTimeException", null),
            host.dart.call(BUDGETS, "save", mapOf("json" to json("all", null, period = "weekly", start = 8))),
        )
        // None of the rejected budgets was stored.
        assertEquals("[]", call("list"))
    }

    /**
     * Account keys are a provider id followed by a number. Each *_NUMBER constant is the
     * international form of the local number inside the matching name.
     */
    companion object {
        const val ACCOUNT_1 = "paycell_gh:0201111111"
        const val ACCOUNT_2 = "paycell_gh:0202222222"
        const val JOHN = "JOHN DOE 0241234567"
        const val JOHN_NUMBER = "+233241234567"
        const val AMA = "AMA SERWAA 0551234567"
        const val AMA_NUMBER = "+233551234567"
        const val KOFI = "KOFI MENSAH 0271234567"
        const val MINUTE = 60_000L
    }
}
