/*
 * Drives FayaLink's methods through the fayalink channel of a launched Host, against a local
 * FayaLinkServer. Each call passes an argument map, and most answers are JSON strings that the
 * helpers parse back into objects or arrays. A typical test links the phone to the Family space
 * and links accounts. It then queues rows, choices or categories, runs the due background work
 * with `Work.runDue`, and checks both the server's records and the phone's status. Nothing is
 * uploaded until that work runs, so the asserts before `runDue` see only the phone's queue.
 */
package com.drademex.app.fayalink

import android.Manifest
import com.drademex.host.DartSide
import com.drademex.host.FayaLinkServer
import com.drademex.host.Host
import com.drademex.host.HostRunner
import com.drademex.host.Radio
import com.drademex.host.Work
import androidx.work.WorkInfo
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FayaLink's jobs through the fayalink channel, against the server stand-in on 127.0.0.1. */
@RunWith(HostRunner::class)
class FayaLinkTest {
    /**
     * Each test instance gets its own server, and `family` is the id of the space created on it.
     * `stop` closes the server after every test.
     */
    private val server = FayaLinkServer()
    private val family = server.createSpace("Family")
    /**
     * A getter, so the application is fetched from Robolectric at each use rather than captured
     * when the test object is built.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var host: Host

    @Before
    fun launch() {
        // FayaLink.get keeps the instance made for an earlier test's application.
        FayaLink::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        host = Host.launch()
    }

    @After
    fun stop() = server.close()

    @Test
    fun linksWithAnIssuedCodeOnceAndIsOfflineWhenTheServerIsDown() {
        val code = server.linkCode(family)
        // `link` takes a one-time code issued by the server plus its base URL, and answers an
        // object carrying the new space's id.
        val spaceId = obj(call("link", mapOf("code" to code, "baseUrl" to server.baseUrl))).getLong("spaceId")

        val space = space()
        assertEquals(spaceId, space.getLong("id"))
        assertEquals("Family", space.getString("name"))
        assertEquals("${server.baseUrl}/spaces/$family", space.getString("url"))
        // Just after linking, nothing has been captured, so the queue is empty.
        assertEquals(0, space.getInt("queued"))

        // Reusing the same code answers `invalid_code`, so a code links only once.
        val spent = obj(call("link", mapOf("code" to code, "baseUrl" to server.baseUrl)))
        assertEquals("invalid_code", spent.getString("error"))
        // The server is opened and closed at once by `use`, so its base URL points at a port where
        // nothing listens. Linking there answers `offline`.
        val down = FayaLinkServer().use { it.baseUrl }
        assertEquals("""{"error":"offline"}""", call("link", mapOf("code" to server.linkCode(family), "baseUrl" to down)))
        // A server that drops the connection part way through its answer.
        val dropped = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
            thread(isDaemon = true) {
                socket.accept().use {
                    // The header promises 100 bytes but only one is sent before output is shut
                    // down, so the answer ends short. Reading the input then keeps the socket open
                    // until the client closes its side.
                    it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".toByteArray())
                    it.shutdownOutput()
                    it.getInputStream().readBytes()
                }
            }
            call("link", mapOf("code" to server.linkCode(family), "baseUrl" to "http://127.0.0.1:${socket.localPort}"))
        }
        assertEquals("""{"error":"offline"}""", dropped)
        // After both failed attempts there is still one space on the phone and one device on the
        // server, so failed links leave nothing behind.
        assertEquals(1, spaces().length())
        assertEquals(1, server.devices(family).size)
    }

    @Test
    fun aCapturedPaymentIsQueuedAndTheWorkerUploadsIt() {
        val (_, links) = linked(MTN)
        // The permission is granted before delivery so the incoming message is taken up as a
        // payment.
        shadowOf(context).grantPermissions(Manifest.permission.RECEIVE_SMS)
        Radio.deliver(
            context, "MobileMoney",
            "Payment received for GHS 50.00 from AMA MENSAH Current Balance: GHS 150.00. Transaction ID: 12345678901.",
            System.currentTimeMillis() - 60_000,
        )
        // The payment sits in the phone's queue while the server has nothing, because no work has
        // run yet.
        assertEquals(1, space().getInt("queued"))
        assertTrue(server.transactions().isEmpty())

        // Exactly one job is due, and it ends in SUCCEEDED.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), Work.runDue(context).map { it.state })
        val account = server.linkedAccounts(family).single()
        // Without a number the account goes as a salted reference.
        assertTrue(account.number == null && account.ref != null)
        val row = server.transactions().single().row
        // In this test's values, the expected id joins the network, the last four digits of the
        // linked number, `in`, and the transaction id from the message.
        assertEquals("mtn_gh:4567:in:12345678901", row.text("client_id"))
        assertEquals("50.00", row.text("amount"))
        assertEquals("AMA MENSAH", row.text("counterparty_name"))
        assertEquals(account.id.toString(), row.text("linked_account_id"))
        assertEquals(0, space().getInt("queued"))
        // The uploaded account is the same link whose id `linkAccounts` answered.
        assertEquals(links.single(), space().getJSONArray("accounts").getJSONObject(0).getLong("linkId"))
    }

    @Test
    fun anInvalidBatchIsSplitUntilTheBadRowIsRejectedAlone() {
        val (_, links) = linked(MTN)
        // Three rows, each a day apart. The middle amount is exactly 10^12, which the server
        // refuses according to the error message checked below.
        val rows = listOf("20.00", "1000000000000.00", "30.00").mapIndexed { i, amount -> row("55500$i", amount, "2026-11-0${i + 1}T08:00:00Z") }
        // `enqueueHistory` answers the number of rows it queued.
        assertEquals(3, call("enqueueHistory", mapOf("linkId" to links[0], "rows" to "[${rows.joinToString(",")}]", "history" to true)))
        // Marking 3 rows queued is what sets `historyRemaining` to 3 before any upload.
        call("markHistoryQueued", mapOf("linkId" to links[0], "total" to 3))
        assertEquals(3, space().getJSONArray("accounts").getJSONObject(0).getInt("historyRemaining"))

        Work.runDue(context)
        // 3 rows refused, then 1 sent, then 2 refused, then each of those alone.
        assertEquals(5, server.requests.count { it == "POST /transactions" })
        assertEquals(listOf("20.00", "30.00"), server.transactions().map { it.row.text("amount") })
        val space = space()
        assertEquals(0, space.getInt("queued"))
        val rejected = space.getJSONArray("rejected").getJSONObject(0)
        assertEquals("1000000000000.00", rejected.getString("amount"))
        assertEquals("transactions[0]: amount must be a decimal with two places, below 10^12", rejected.getJSONArray("errors").getString(0))
        // `historyRemaining` still reaches 0, so a rejected row counts as finished, not as
        // waiting.
        assertEquals(0, space.getJSONArray("accounts").getJSONObject(0).getInt("historyRemaining"))
    }

    @Test
    fun a401MarksTheSpaceRemoved() {
        val (spaceId, links) = linked(MTN)
        call("enqueueHistory", mapOf("linkId" to links[0], "rows" to "[${row("7770001", "5.00")}]", "history" to true))
        // Revoking the devices makes the server refuse this phone's credentials on the next
        // upload.
        server.revokeDevices(family)

        Work.runDue(context)
        val space = space()
        // On that refusal the space is marked `revoked`, its queue is dropped, its account is made
        // inactive, and the queued row never reaches the server.
        assertEquals("revoked", space.getString("removed"))
        assertEquals(0, space.getInt("queued"))
        assertFalse(space.getJSONArray("accounts").getJSONObject(0).getBoolean("active"))
        assertTrue(server.transactions().isEmpty())
        // Linking accounts into the removed space answers a per-account error instead of a link
        // id.
        val again = array(call("linkAccounts", accounts(spaceId, MTN))).getJSONObject(0)
        assertEquals("removed", again.getString("error"))
    }

    @Test
    fun categoriesAddedWhileSharingReachTheServerAtCheckIn() {
        // The category exists on the server before linking, so the check-in that linking does
        // brings it to the phone.
        server.addCategory(family, "Chop money", "out")
        val spaceId = link()
        // The check-in after linking brought the server's category to the phone.
        assertTrue(categories().any { it.getString("name") == "Chop money" })

        // Turning sharing on sends the phone's own categories at once, without waiting for work.
        // The `Salary` entry checked next is only on the server after this call.
        call("setShareCategories", mapOf("spaceId" to spaceId, "share" to true))
        assertTrue(server.categories(family).any { it.name == "Salary" && it.direction == "in" })
        // A category added after that is stored locally and waits for the next work run.
        assertEquals("added", obj(call("addCategory", mapOf("name" to "Poultry feed", "direction" to "out"))).getString("status"))
        assertFalse(server.categories(family).any { it.name == "Poultry feed" })

        Work.runDue(context)
        assertTrue(server.categories(family).any { it.name == "Poultry feed" && it.direction == "out" })
        // The server's category is not sent back as a duplicate when the phone checks in.
        assertEquals(1, server.categories(family).count { it.name == "Chop money" })
    }

    @Test
    fun aChoiceIsSentAfterItsRow() {
        val food = server.addCategory(family, "Food", "out")
        val (_, links) = linked(MTN)
        val row = row("8880001", "12.50")
        call("enqueueHistory", mapOf("linkId" to links[0], "rows" to "[$row]", "history" to false))
        val categoryId = categories().single { it.getString("name") == "Food" }.getLong("id")
        // The payment key is computed from the account key and the row. It becomes the row's
        // client id on the server, as the assertion below shows.
        val paymentKey = call("paymentKey", mapOf("accountKey" to MTN, "row" to row)) as String
        call("choose", mapOf("accountKey" to MTN, "paymentKey" to paymentKey, "categoryId" to categoryId, "row" to row))
        assertEquals("""{"chosen":true,"categoryId":$categoryId}""", call("choice", mapOf("paymentKey" to paymentKey)))

        Work.runDue(context)
        val stored = server.transactions().single()
        assertEquals(paymentKey, stored.clientId)
        assertEquals(food, stored.categoryId)
        // The choice rides no suggestion on the row: it is set on its own once the row is there.
        assertNull(stored.row["category_name"])
        // The PATCH path percent-encodes the key's colons. Its index must come after the POST, so
        // the row exists before its category is set.
        val patch = server.requests.indexOf("PATCH /transactions/${paymentKey.replace(":", "%3A")}")
        assertTrue(patch > server.requests.indexOf("POST /transactions"))
    }

    @Test
    fun unlinkKeepsOrDeletesTheAccountsRowsOnTheServer() {
        // Two accounts are linked, and each gets one history row with its own transaction id.
        val (_, links) = linked(MTN, VODAFONE)
        links.forEachIndexed { i, linkId ->
            call("enqueueHistory", mapOf("linkId" to linkId, "rows" to "[${row("99900$i", "8.00")}]", "history" to true))
        }
        Work.runDue(context)
        assertEquals(2, server.transactions().size)

        call("unlink", mapOf("linkId" to links[0], "mode" to "keep"))
        call("unlink", mapOf("linkId" to links[1], "mode" to "delete"))
        Work.runDue(context)
        // The two linked accounts are destructured in the order they were linked. Both get an
        // unlink time, but only the kept one's row remains.
        val (kept, deleted) = server.linkedAccounts(family)
        assertTrue(kept.unlinkedAt != null && deleted.unlinkedAt != null)
        assertEquals(listOf(kept.id.toString()), server.transactions().map { it.row.text("linked_account_id") })
        val accounts = space().getJSONArray("accounts")
        assertFalse(accounts.getJSONObject(0).getBoolean("active") || accounts.getJSONObject(1).getBoolean("active"))
    }

    @Test
    fun leaveSpaceDeletesOnTheServerThenForgetsTheSpace() {
        val (spaceId, links) = linked(MTN)
        call("enqueueHistory", mapOf("linkId" to links[0], "rows" to "[${row("4440001", "3.00")}]", "history" to true))
        Work.runDue(context)
        assertEquals(1, server.transactions().size)

        // `leaveSpace` in delete mode answers true. It removes the space's rows on the server and
        // revokes this device before the phone forgets the space.
        assertEquals(true, call("leaveSpace", mapOf("spaceId" to spaceId, "mode" to "delete")))
        assertTrue(server.transactions().isEmpty())
        assertTrue(server.devices(family).single().revoked)
        assertEquals(0, spaces().length())
    }

    /**
     * Every helper goes through this call. `arguments` defaults to null for methods that take
     * none.
     */
    private fun call(method: String, arguments: Map<String, Any?>? = null): Any? =
        host.dart.value(DartSide.FAYALINK, method, arguments)

    private fun spaces() = obj(call("status")).getJSONArray("spaces")

    /**
     * Takes the first space only; each test links just one.
     */
    private fun space() = spaces().getJSONObject(0)

    private fun categories() = array(call("categories")).let { all -> List(all.length()) { all.getJSONObject(it) } }

    private fun link(): Long =
        obj(call("link", mapOf("code" to server.linkCode(family), "baseUrl" to server.baseUrl))).getLong("spaceId")

    /** Links a space with the rules snapshot, and [keys] in it; answers the space and the link ids. */
    private fun linked(vararg keys: String): Pair<Long, List<Long>> {
        val spaceId = link()
        // The rules snapshot is read from a file path relative to the working directory, and
        // written before any accounts are linked.
        call("writeSnapshot", mapOf("json" to File("stubs/examples/fayalink-rules.json").readText()))
        val outcomes = array(call("linkAccounts", accounts(spaceId, *keys)))
        return spaceId to List(outcomes.length()) { outcomes.getJSONObject(it).getLong("linkId") }
    }

    /**
     * Each key has the form `network:number`. The provider id is the part before the colon, and
     * the masked number is the number's first three digits, `***`, then the key's last four. For
     * example, `mtn_gh:0241234567` gives `024 *** 4567`.
     */
    private fun accounts(spaceId: Long, vararg keys: String) = mapOf(
        "spaceId" to spaceId,
        "accounts" to keys.joinToString(",", "[", "]") {
            """{"key":"$it","providerId":"${it.substringBefore(':')}","maskedNumber":"${it.substringAfter(':').take(3)} *** ${it.takeLast(4)}"}"""
        },
        "consentVersion" to "1",
        "consentedAt" to "2026-12-01T10:00:00Z",
    )

    /**
     * A debit row in the JSON shape `enqueueHistory` takes. `occurredAt` defaults to one fixed
     * time when a test does not care.
     */
    private fun row(transactionId: String, amount: String, occurredAt: String = "2026-11-20T09:30:00Z") =
        """{"type":"debit","transactionId":"$transactionId","counterparty":"KOFI ASANTE","amount":"$amount","occurredAt":"$occurredAt"}"""

    /**
     * Reads a server row field as plain text. This assumes the field is a JSON primitive.
     */
    private fun kotlinx.serialization.json.JsonObject.text(key: String) = (get(key) as JsonPrimitive).content

    /**
     * Both parsers assume the call answered a JSON string.
     */
    private fun obj(value: Any?) = JSONObject(value as String)

    private fun array(value: Any?) = JSONArray(value as String)

    private companion object {
        const val MTN = "mtn_gh:0241234567"
        const val VODAFONE = "vodafone_gh:0507654321"
    }
}
