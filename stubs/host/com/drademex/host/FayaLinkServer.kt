// Stand-in for the FayaLink server, which cannot be had here: only the endpoints the app's
// FayaLinkApi calls, with their JSON, kept in memory and served on 127.0.0.1 by the JDK's
// HttpServer. A test creates a space, takes a link code and gives the app `baseUrl`; `main` runs
// it alone (stubs/fayalink-server.sh).
package com.drademex.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class FayaLinkServer(port: Int = 0) : AutoCloseable {
    data class Space(val id: Long, val name: String, val currency: String, val timezone: String, val salt: String)
    data class Device(val id: Long, val spaceId: Long, val label: String, val key: String, var revoked: Boolean = false)
    data class Account(
        val id: Long, val spaceId: Long, val deviceId: Long, val carrier: String, val number: String?,
        val ref: String?, val maskedNumber: String, val history: Boolean, val linkedAt: String,
        var unlinkedAt: String? = null, var stopped: Boolean = false, var deleted: Int? = null,
    )
    data class Category(val id: Long, val spaceId: Long, var name: String, val direction: String)
    /** A stored row: [row] is the JSON the phone sent for it. */
    data class Transaction(
        val id: Long, val spaceId: Long, val accountId: Long, val clientId: String, val row: JsonObject,
        var categoryId: Long?,
    )
    private data class Categorised(val seq: Long, val spaceId: Long, val clientId: String, val categoryId: Long?, val at: String)
    private class Reply(val status: Int, val body: JsonElement, val headers: Map<String, String> = emptyMap())
    private class Refused(val status: Int, val error: String, message: String, val headers: Map<String, String> = emptyMap()) :
        Exception(message)

    private val lock = Any()
    private val random = SecureRandom()
    private var lastId = 0L
    private val spaces = LinkedHashMap<Long, Space>()
    private val codes = HashMap<String, Long>()
    private val devices = LinkedHashMap<Long, Device>()
    private val accounts = LinkedHashMap<Long, Account>()
    private val categories = LinkedHashMap<Long, Category>()
    private val transactions = LinkedHashMap<Pair<Long, String>, Transaction>()
    private val categorised = ArrayList<Categorised>()
    private var lastAt = Instant.EPOCH
    private var tooManyLeft = 0
    private var retryAfter = 0L

    /** Web categorisations per GET /device page. */
    @Volatile
    var pageSize = 50

    /** Told of each transaction stored. */
    @Volatile
    var onStored: (Transaction) -> Unit = {}

    /** Every request as "METHOD /path" (without /api/v1 and the query), in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private val executor = Executors.newCachedThreadPool()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        createContext("/api/v1/") { handle(it) }
        executor = this@FayaLinkServer.executor
        start()
    }

    /** What the app is given as its base URL. */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    override fun close() {
        http.stop(0)
        executor.shutdownNow()
    }

    // ---- What a space's owner does on the web ------------------------------

    fun createSpace(name: String = "Test Space", currency: String = "GHS", timezone: String = "Africa/Accra"): Long =
        synchronized(lock) { Space(++lastId, name, currency, timezone, token(16)).also { spaces[it.id] = it }.id }

    /** A one-time code that links one device to [spaceId]. */
    fun linkCode(spaceId: Long): String = synchronized(lock) {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        String(CharArray(8) { alphabet[random.nextInt(alphabet.length)] }).also { codes[it] = spaceId }
    }

    fun addCategory(spaceId: Long, name: String, direction: String): Long =
        synchronized(lock) { newCategory(spaceId, name, direction).id }

    /** Files a transaction under a category (null clears it), as the web does; answers its time. */
    fun categorise(spaceId: Long, clientId: String, categoryId: Long?): String = synchronized(lock) {
        val row = transactions.getValue(spaceId to clientId)
        row.categoryId = categoryId
        record(spaceId, clientId, categoryId)
    }

    /** The owner stops an account: its rows are refused and devices no longer list it. */
    fun stopAccount(linkedAccountId: Long) = synchronized(lock) { accounts.getValue(linkedAccountId).stopped = true }

    /** The owner removes every device of [spaceId]: their keys then answer 401 device_revoked. */
    fun revokeDevices(spaceId: Long) = synchronized(lock) { devices.values.filter { it.spaceId == spaceId }.forEach { it.revoked = true } }

    /** The next [times] requests answer 429 with Retry-After [retryAfterSeconds]. */
    fun answerTooManyRequests(retryAfterSeconds: Long, times: Int = 1) = synchronized(lock) {
        retryAfter = retryAfterSeconds
        tooManyLeft = times
    }

    fun transactions(spaceId: Long? = null): List<Transaction> =
        synchronized(lock) { transactions.values.filter { spaceId == null || it.spaceId == spaceId }.map { it.copy() } }

    fun linkedAccounts(spaceId: Long): List<Account> =
        synchronized(lock) { accounts.values.filter { it.spaceId == spaceId }.map { it.copy() } }

    fun categories(spaceId: Long): List<Category> =
        synchronized(lock) { categories.values.filter { it.spaceId == spaceId }.map { it.copy() } }

    fun devices(spaceId: Long): List<Device> =
        synchronized(lock) { devices.values.filter { it.spaceId == spaceId }.map { it.copy() } }

    // ---- HTTP --------------------------------------------------------------

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath.removePrefix("/api/v1")
            requests += "${exchange.requestMethod} $path"
            val body = exchange.requestBody.readBytes().decodeToString()
            val reply = try {
                synchronized(lock) {
                    route(exchange.requestMethod, path, query(exchange.requestURI.rawQuery), exchange.requestHeaders.getFirst("Authorization"), body)
                }
            } catch (refused: Refused) {
                Reply(refused.status, error(refused.error, refused.message), refused.headers)
            } catch (e: IllegalArgumentException) {
                Reply(400, error("bad_request", "The body is not the JSON object expected"))
            } catch (e: Exception) {
                e.printStackTrace()
                Reply(500, error("server_error", "Something went wrong"))
            }
            val bytes = reply.body.toString().toByteArray()
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, path: String, query: Map<String, String>, auth: String?, body: String): Reply {
        if (tooManyLeft > 0) {
            tooManyLeft--
            throw Refused(429, "rate_limited", "Too many requests", mapOf("Retry-After" to retryAfter.toString()))
        }
        if (method == "POST" && path == "/devices/link") return link(parse(body))
        val device = authorised(auth)
        val space = spaces.getValue(device.spaceId)
        val parts = path.split('/')
        val id = parts.getOrNull(2)
        return when {
            method == "GET" && path == "/device" -> Reply(200, deviceState(device, space, query["categorised_since"]))
            method == "DELETE" && path == "/device" -> leave(device, mode(query))
            method == "POST" && path == "/categories" -> createCategory(space, parse(body))
            method == "PATCH" && parts.size == 3 && parts[1] == "categories" -> renameCategory(space, id!!.toLongOrNull(), parse(body))
            method == "POST" && path == "/linked_accounts" -> linkAccount(device, parse(body))
            method == "DELETE" && parts.size == 3 && parts[1] == "linked_accounts" -> unlink(device, id!!.toLongOrNull(), mode(query))
            method == "POST" && path == "/transactions" -> upload(device, space, parse(body))
            method == "PATCH" && parts.size == 3 && parts[1] == "transactions" ->
                // The app encodes a space as %20 and a plus as %2B, so a raw '+' is a plus here.
                setCategory(space, URLDecoder.decode(id!!.replace("+", "%2B"), "UTF-8"), parse(body))
            else -> throw Refused(404, "not_found", "No route for $method $path")
        }
    }

    // ---- Endpoints ---------------------------------------------------------

    private fun link(request: JsonObject): Reply {
        val code = request.string("code")
        // A code is spent by its first use.
        val spaceId = code?.let(codes::remove)
            ?: throw Refused(422, "invalid_code", "This link code is unknown or already used")
        val device = Device(++lastId, spaceId, request.string("label") ?: "Phone", token(32))
        devices[device.id] = device
        return Reply(201, buildJsonObject {
            put("device_key", device.key)
            put("device", deviceJson(device))
            put("space", spaceJson(spaces.getValue(spaceId)))
        })
    }

    private fun authorised(auth: String?): Device {
        val key = auth?.removePrefix("Bearer ")
        val device = devices.values.firstOrNull { it.key == key }
            ?: throw Refused(401, "unauthorized", "Unknown device key")
        if (device.revoked) throw Refused(401, "device_revoked", "This device was removed from the space")
        return device
    }

    /** The device's state; web categorisations after the cursor (a sequence number), a page at a time. */
    private fun deviceState(device: Device, space: Space, since: String?): JsonObject {
        val after = since?.toLongOrNull() ?: 0
        val pending = categorised.filter { it.spaceId == space.id && it.seq > after }
        val page = pending.take(pageSize)
        return buildJsonObject {
            put("status", "active")
            put("device", deviceJson(device))
            put("space", spaceJson(space))
            // Only accounts still sending: unlinked and stopped ones are left out.
            put("linked_accounts", JsonArray(accounts.values
                .filter { it.deviceId == device.id && it.unlinkedAt == null && !it.stopped }
                .map(::accountJson)))
            put("categories", JsonArray(categories.values.filter { it.spaceId == space.id }.map(::categoryJson)))
            put("categorised", buildJsonArray {
                page.forEach { change ->
                    add(buildJsonObject {
                        put("client_id", change.clientId)
                        put("category_id", change.categoryId)
                        put("categorised_at", change.at)
                    })
                }
            })
            put("categorised_until", (page.lastOrNull()?.seq ?: after).toString())
            put("categorised_more", pending.size > page.size)
        }
    }

    private fun leave(device: Device, mode: String): Reply {
        device.revoked = true
        var deleted = 0
        for (account in accounts.values.filter { it.deviceId == device.id && it.unlinkedAt == null }) {
            deleted += stop(account, mode)
        }
        return Reply(200, buildJsonObject {
            put("status", "left")
            put("deleted_transactions_count", deleted)
        })
    }

    private fun createCategory(space: Space, request: JsonObject): Reply =
        Reply(201, categoryJson(newCategory(space.id, request.string("name"), request.string("direction"))))

    private fun renameCategory(space: Space, id: Long?, request: JsonObject): Reply {
        val category = categories[id]?.takeIf { it.spaceId == space.id }
            ?: throw Refused(404, "not_found", "No such category")
        val name = validName(request.string("name"))
        taken(space.id, name, category.direction, except = category.id)
        category.name = name
        return Reply(200, categoryJson(category))
    }

    private fun linkAccount(device: Device, request: JsonObject): Reply {
        val carrier = request.string("carrier")
        val masked = request.string("masked_number")
        val number = request.string("number")
        val ref = request.string("account_ref")
        if (carrier == null || masked == null || (number == null) == (ref == null) ||
            request.string("consent_version") == null || request.string("consented_at") == null
        ) {
            throw Refused(422, "invalid_account", "An account needs a carrier, a masked number, consent and a number or a reference")
        }
        // Linking an account this device already sends for answers that account again.
        accounts.values.firstOrNull {
            it.deviceId == device.id && it.unlinkedAt == null && it.carrier == carrier && it.number == number && it.ref == ref
        }?.let { return Reply(200, accountJson(it)) }
        val history = (request["history"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: true
        val account = Account(++lastId, device.spaceId, device.id, carrier, number, ref, masked, history, now())
        accounts[account.id] = account
        return Reply(201, accountJson(account))
    }

    private fun unlink(device: Device, id: Long?, mode: String): Reply {
        val account = accounts[id]?.takeIf { it.deviceId == device.id }
            ?: throw Refused(404, "not_found", "No such linked account")
        if (account.unlinkedAt == null) account.deleted = stop(account, mode).takeIf { mode == "delete" }
        return Reply(200, accountJson(account))
    }

    /** Unlinks [account]; with "delete" its rows go too. Answers how many were deleted. */
    private fun stop(account: Account, mode: String): Int {
        account.unlinkedAt = now()
        if (mode != "delete") return 0
        val gone = transactions.values.filter { it.accountId == account.id }
        gone.forEach { transactions.remove(it.spaceId to it.clientId) }
        return gone.size
    }

    private fun upload(device: Device, space: Space, request: JsonObject): Reply {
        val rows = request["transactions"] as? JsonArray
            ?: throw Refused(422, "invalid_batch", "transactions must be a list")
        if (rows.size > 100) throw Refused(422, "invalid_batch", "At most 100 transactions at a time")
        // A malformed row refuses the whole batch, before anything is stored.
        rows.forEachIndexed { i, row -> checkRow(i, row) }
        val results = rows.map { element ->
            val row = element.jsonObject
            val clientId = row.string("client_id")!!
            val account = accounts[(row["linked_account_id"] as JsonPrimitive).longOrNull]
            val existing = transactions[space.id to clientId]
            val errors = when {
                account == null || account.deviceId != device.id || account.unlinkedAt != null ->
                    listOf("linked_account_id isn't an account linked on this phone")
                account.stopped -> listOf("Linked account is stopped")
                existing != null && existing.accountId == account.id -> return@map result(clientId, "duplicate", existing.id)
                existing != null -> listOf("client_id is already used in this space")
                row.string("currency") != space.currency -> listOf("currency must be ${space.currency}")
                else -> emptyList()
            }
            if (errors.isNotEmpty()) return@map result(clientId, "rejected", null, errors)
            val direction = row.string("direction")
            // A suggested category is taken only when the space has one of that name.
            val category = row.string("category_name")?.let { name ->
                categories.values.firstOrNull {
                    it.spaceId == space.id && it.name.equals(name.trim(), ignoreCase = true) &&
                        (direction == "neutral" || it.direction == direction)
                }
            }
            val stored = Transaction(++lastId, space.id, account!!.id, clientId, row, category?.id)
            transactions[space.id to clientId] = stored
            onStored(stored.copy())
            result(clientId, "created", stored.id)
        }
        return Reply(200, buildJsonObject { put("results", JsonArray(results)) })
    }

    /** Refuses the batch when row [i] lacks a field or holds a value of the wrong form. */
    private fun checkRow(i: Int, element: JsonElement) {
        fun bad(what: String): Nothing = throw Refused(422, "invalid_batch", "transactions[$i]: $what")
        val row = element as? JsonObject ?: bad("not an object")
        val clientId = row.string("client_id")
        if (clientId.isNullOrBlank() || clientId.length > 255) bad("client_id is missing or too long")
        if ((row["linked_account_id"] as? JsonPrimitive)?.longOrNull == null) bad("linked_account_id is missing")
        if (row.string("direction") !in setOf("in", "out", "neutral")) bad("direction must be in, out or neutral")
        // Money is kept as a decimal(14, 2): at most 12 digits before the point.
        val money = Regex("\\d{1,12}\\.\\d{2}")
        val moneyForm = "must be a decimal with two places, below 10^12"
        if (row.string("amount")?.matches(money) != true) bad("amount $moneyForm")
        for (field in listOf("fee", "balance_after")) {
            if (row[field] !is JsonNull? && row.string(field)?.matches(money) != true) bad("$field $moneyForm")
        }
        if (row.string("currency")?.matches(Regex("[A-Z]{3}")) != true) bad("currency must be a currency code")
        val occurredAt = row.string("occurred_at") ?: bad("occurred_at is missing")
        try {
            OffsetDateTime.parse(occurredAt)
        } catch (e: Exception) {
            bad("occurred_at must be an ISO-8601 time")
        }
        for (field in listOf("carrier_transaction_id", "kind", "counterparty_number", "counterparty_name", "reference", "category_name")) {
            val value = row[field]
            if (value !is JsonNull? && (value !is JsonPrimitive || !value.isString || value.content.length > 255)) {
                bad("$field must be text of at most 255 characters")
            }
        }
    }

    private fun setCategory(space: Space, clientId: String, request: JsonObject): Reply {
        val row = transactions[space.id to clientId] ?: throw Refused(404, "not_found", "No such transaction")
        if ("category_id" !in request) throw Refused(422, "invalid_category", "category_id is missing")
        val categoryId = (request["category_id"] as? JsonPrimitive)?.longOrNull
        if (request["category_id"] !is JsonNull && categories[categoryId]?.spaceId != space.id) {
            throw Refused(422, "invalid_category", "No such category in this space")
        }
        row.categoryId = categoryId
        return Reply(200, buildJsonObject { put("categorised_at", record(space.id, clientId, categoryId)) })
    }

    // ---- Helpers -----------------------------------------------------------

    private fun newCategory(spaceId: Long, name: String?, direction: String?): Category {
        if (direction != "in" && direction != "out") throw Refused(422, "invalid_direction", "direction must be in or out")
        val valid = validName(name)
        taken(spaceId, valid, direction, except = null)
        return Category(++lastId, spaceId, valid, direction).also { categories[it.id] = it }
    }

    private fun validName(name: String?): String =
        name?.trim()?.takeIf { it.isNotEmpty() && it.length <= 60 }
            ?: throw Refused(422, "invalid_name", "A name needs 1 to 60 characters")

    /** Names are unique per direction, ignoring case. */
    private fun taken(spaceId: Long, name: String, direction: String, except: Long?) {
        if (categories.values.any {
                it.spaceId == spaceId && it.direction == direction && it.id != except && it.name.equals(name, ignoreCase = true)
            }
        ) throw Refused(422, "name_taken", "A category of that name already exists")
    }

    /** Records a categorisation for devices to fetch; answers its time, later than any before. */
    private fun record(spaceId: Long, clientId: String, categoryId: Long?): String {
        val now = Instant.now().truncatedTo(ChronoUnit.MICROS)
        lastAt = if (now.isAfter(lastAt)) now else lastAt.plus(1, ChronoUnit.MICROS)
        // Fixed width, so the phone's string comparison of two times follows their order.
        val at = micros.format(lastAt)
        categorised += Categorised(categorised.size + 1L, spaceId, clientId, categoryId, at)
        return at
    }

    private fun mode(query: Map<String, String>): String =
        query["mode"]?.takeIf { it == "keep" || it == "delete" }
            ?: throw Refused(422, "invalid_mode", "mode must be keep or delete")

    private fun result(clientId: String, status: String, id: Long?, errors: List<String> = emptyList()) = buildJsonObject {
        put("client_id", clientId)
        put("status", status)
        put("id", id)
        put("errors", JsonArray(errors.map { JsonPrimitive(it) }))
    }

    private fun spaceJson(space: Space) = buildJsonObject {
        put("id", space.id)
        put("name", space.name)
        put("currency", space.currency)
        put("timezone", space.timezone)
        put("account_salt", space.salt)
        put("url", "$baseUrl/spaces/${space.id}")
    }

    private fun deviceJson(device: Device) = buildJsonObject {
        put("id", device.id)
        put("label", device.label)
    }

    private fun accountJson(account: Account) = buildJsonObject {
        put("id", account.id)
        put("carrier", account.carrier)
        put("masked_number", account.maskedNumber)
        put("history", account.history)
        put("linked_at", account.linkedAt)
        put("unlinked_at", account.unlinkedAt)
        put("deleted_transactions_count", account.deleted)
    }

    private fun categoryJson(category: Category) = buildJsonObject {
        put("id", category.id)
        put("name", category.name)
        put("direction", category.direction)
    }

    private fun error(code: String, message: String?) = buildJsonObject {
        put("error", code)
        put("message", message)
    }

    private fun parse(body: String): JsonObject = Json.parseToJsonElement(body).jsonObject

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun token(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private companion object {
        val micros: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC)
    }
}

/**
 * Runs the server alone, on the port given (8787 by default), with one space, and prints a link
 * code for it and each transaction it stores. Reads lines: `code` prints a new link code,
 * `transactions` prints what is stored.
 */
fun main(args: Array<String>) {
    val server = FayaLinkServer(args.firstOrNull()?.toInt() ?: 8787)
    val space = server.createSpace("Demo Space")
    server.onStored = { println("stored ${it.clientId} ${it.row}") }
    println("FayaLink stand-in at ${server.baseUrl}")
    println("link code for space $space: ${server.linkCode(space)}")
    val input = System.`in`.bufferedReader()
    while (true) {
        when (input.readLine()?.trim() ?: break) {
            "code" -> println("link code for space $space: ${server.linkCode(space)}")
            "transactions" -> server.transactions(space).forEach { println("${it.clientId} ${it.row}") }
        }
    }
    // Without standard input (e.g. run in the background), it serves until the process is killed.
    Thread.currentThread().join()
}
