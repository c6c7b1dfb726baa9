/*
 * Checks the JSON-codec SMS channels as Dart calls them. It covers reading boxes from the message
 * store, the SubscriptionColumn fallback when the store lacks `sub_id`, listing SIMs, and the
 * stream of incoming messages. Each test grants permissions through Robolectric's shadow before
 * launching the Host or making calls, so the channel sees them. Answers arrive as JSONArray or
 * JSONObject.
 */
package com.drademex.app.sms

import android.Manifest
import android.provider.Telephony
import com.drademex.app.utils.SimCardsProvider
import com.drademex.host.Answer
import com.drademex.host.DartSide
import com.drademex.host.Host
import com.drademex.host.HostRunner
import com.drademex.host.Radio
import com.drademex.host.Sims
import com.drademex.host.SmsStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 12-14: the SMS channels (JSON codec) as Dart calls them, over the phone's store, radio and SIMs. */
@RunWith(HostRunner::class)
class SmsChannelsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The provider is a process-wide singleton holding the first test's context.
        SimCardsProvider::class.java.getDeclaredField("simCardsProvider").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Collects the `body` of each row, in the order the answer lists them.
     */
    private fun bodies(answer: Any?) = (answer as JSONArray).let { rows -> List(rows.length()) { rows.getJSONObject(it).getString("body") } }

    @Test
    fun `each box is read newest first with its filters`() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS)
        val mtn = "+233241111111"
        // Times rise with each insert. The last two are a sent message and a draft, so they belong
        // to other boxes.
        SmsStore.put(mtn, "first", 1_000)
        SmsStore.put("MobileMoney", "paid", 2_000)
        SmsStore.put(mtn, "second", 3_000)
        SmsStore.put("+233209999999", "hello", 4_000)
        SmsStore.put(mtn, "reply", 5_000, Telephony.Sms.MESSAGE_TYPE_SENT)
        SmsStore.put("MobileMoney", "unsent", 6_000, Telephony.Sms.MESSAGE_TYPE_DRAFT)
        val dart = Host.launch().dart
        fun inbox(arguments: Map<String, Any>) = bodies(dart.value(DartSide.SMS, "getInbox", arguments))

        // The inbox leaves out sent and draft messages and sorts by date, newest first.
        assertEquals(listOf("hello", "second", "paid", "first"), inbox(emptyMap()))
        // `start` 1 skips the newest message, and `count` 2 takes the next two.
        assertEquals(listOf("second", "paid"), inbox(mapOf("start" to 1, "count" to 2)))
        val byAddress = dart.value(DartSide.SMS, "getInbox", mapOf("address" to mtn)) as JSONArray
        assertEquals(listOf("second", "first"), bodies(byAddress))
        // Each message comes with the store's columns by name.
        val row = byAddress.getJSONObject(0)
        // The address's messages share thread 1, and the values come back under the store's own
        // column names.
        assertEquals(listOf(mtn, 1, Telephony.Sms.MESSAGE_TYPE_INBOX, 3_000), listOf("address", "thread_id", "type", "date").map(row::get))
        // The other sender's message lands in thread 2, so filtering by thread picks out only it.
        assertEquals(listOf("paid"), inbox(mapOf("thread_id" to 2)))
        // A list of addresses matches either of them. An empty list matches nothing rather than
        // everything.
        assertEquals(listOf("second", "paid", "first"), inbox(mapOf("addresses" to listOf(mtn, "MobileMoney"))))
        assertEquals(emptyList<String>(), inbox(mapOf("addresses" to emptyList<String>())))
        assertEquals(listOf("reply"), bodies(dart.value(DartSide.SMS, "getSent", mapOf("address" to mtn))))
        assertEquals(listOf("unsent"), bodies(dart.value(DartSide.SMS, "getDraft")))
    }

    @Test
    fun `a store without sub_id is read again without it, and so from then on`() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_SMS)
        // The store is installed without a `sub_id` column, so a query asking for that column
        // fails.
        SmsStore.install(withSubId = false)
        SmsStore.put("MobileMoney", "paid", 1_000, subId = 1)
        val column = SubscriptionColumn()
        val tries = mutableListOf<Boolean>()
        // Each read records whether it asked for `sub_id`, then reads the first body.
        fun read() = column.query { withSubId ->
            tries += withSubId
            val projection = listOfNotNull(Telephony.Sms.BODY, "sub_id".takeIf { withSubId }).toTypedArray()
            context.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, projection, null, null, null)!!
                .use { it.moveToFirst(); it.getString(0) }
        }

        assertEquals("paid", read())
        assertEquals("paid", read())
        // The first read tries with `sub_id`, fails and retries without it. The second read goes
        // straight to the version without it, so the column object remembers the result.
        assertEquals(listOf(true, false, false), tries)
        // Any other failure is the caller's, not taken for a missing column.
        shadowOf(context).denyPermissions(Manifest.permission.READ_SMS)
        // A refused permission raises SecurityException inside the block. That exception reaches
        // the caller instead of being taken as a missing column.
        assertThrows(SecurityException::class.java) { SubscriptionColumn().query { read() } }
    }

    @Test
    fun `getSIMCards lists the active SIMs and answers an error when the permission is refused`() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
        // The second SIM has a blank carrier name, its own network code, roaming on and no number.
        Sims.set(
            context,
            Sims.Sim(0, 1, "MTN", number = "+233241234567"),
            Sims.Sim(1, 2, " ", displayName = "Telecel", mnc = "02", roaming = true),
        )
        val dart = Host.launch().dart

        val sims = dart.value(DartSide.SMS, "getSIMCards") as JSONArray
        val fields = listOf("slot", "id", "carrierName", "mccMnc", "number", "roaming")
        assertEquals(
            // A blank carrier name gives way to the display name; a SIM without a number has none.
            listOf(listOf(1, "1", "MTN", "62001", "+233241234567", false), listOf(2, "2", "Telecel", "62002", null, true)),
            List(sims.length()) { index -> fields.map { sims.getJSONObject(index).opt(it) } },
        )

        shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        // `followPermissions` makes the SIM list honour the denial, and the call then answers an
        // error with code `2` instead of a list.
        Sims.followPermissions(context)
        assertEquals("2", (dart.call(DartSide.SMS, "getSIMCards") as Answer.Error).code)
    }

    @Test
    fun `an incoming SMS reaches the listener until it cancels`() {
        shadowOf(context).grantPermissions(Manifest.permission.RECEIVE_SMS)
        val dart = Host.launch().dart
        fun events() = dart.received.filter { it.channel == DartSide.SMS_EVENTS && it.method == "event" }
        val body = "Payment received for GHS 250.00 from KOFI MENSAH. Current Balance: GHS 1,204.50. " +
            "Available Balance: GHS 1,204.50. Reference: school fees. Transaction ID: 41234567890. Fee charged: GHS 0.00."

        // The listener is attached before delivery, because events are only sent while listening.
        dart.listen(DartSide.SMS_EVENTS)
        // Subscription 2 given at delivery comes back in the event as `subscription`.
        Radio.deliver(context, "MobileMoney", body, 1_700_000_000_000, subId = 2)
        // The long message came in parts, joined again.
        val event = events().single().arguments as JSONObject
        assertEquals(listOf("MobileMoney", body, 1_700_000_000_000, 2), listOf("sender", "body", "time", "subscription").map(event::get))

        dart.cancel(DartSide.SMS_EVENTS)
        Radio.deliver(context, "MobileMoney", "after", 1_700_000_060_000)
        // The message delivered after cancelling adds no event.
        assertEquals(1, events().size)
    }
}
