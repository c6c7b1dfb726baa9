package com.drademex.app.fayalink

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.UnsupportedEncodingException
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The sending side of FayaLink behind one entry point: capturing SMS, linking
 * spaces and accounts, categories, uploads and the status the Fayalink tab reads.
 */
class FayaLink(
    private val context: Context,
    val store: FayaLinkStore,
    private val cipher: KeyCipher,
    private val apiFor: (String) -> FayaLinkApi,
    private val appVersion: String = "1.0.3",
    private val prefs: SharedPreferences =
        context.getSharedPreferences("fayalink", Context.MODE_PRIVATE),
    private val now: () -> Long = System::currentTimeMillis,
) {

    companion object {
        private const val INSTALL_ID = "install_id"
        private const val NOT_BEFORE = "upload_not_before"
        // A server-requested wait longer than this is ignored.
        private const val MAX_WAIT_MILLIS = 60 * 60 * 1000L

        @Volatile
        private var instance: FayaLink? = null

        /** The one instance for the running app process. */
        fun get(context: Context): FayaLink = instance ?: synchronized(this) {
            instance ?: FayaLink(
                context.applicationContext,
                FayaLinkStore(context.applicationContext),
                KeystoreCipher(),
                { baseUrl -> FayaLinkApi(baseUrl, "1.0.3") },
            ).also { instance = it }
        }

        /** What the space shows for this phone — "Samsung SM-S925B" rather than
         *  "SM-S925B". Capped at 80 characters. */
        fun deviceLabel(
            manufacturer: String = Build.MANUFACTURER,
            model: String = Build.MODEL,
        ): String {
            // The model is kept as-is when it already starts with the manufacturer, ignoring case.
            // For example, "Google" with "Google Pixel 8" gives "Google Pixel 8", not "Google
            // Google Pixel 8".
            val name =
                if (model.startsWith(manufacturer, ignoreCase = true)) {
                    model
                } else {
                    "${manufacturer.replaceFirstChar { it.titlecase() }} $model"
                }
            // Longer names are cut to their first 80 characters.
            return name.take(80)
        }
    }

    // ---- Rules -------------------------------------------------------------

    // The fetched rules snapshot. Decoded once from its file, then kept.
    @Volatile
    private var snapshot: RulesSnapshot? = null
    private val snapshotFile = File(context.filesDir, "fayalink/rules.json")

    /** Called after a fresh snapshot lands. */
    @Volatile
    var onSnapshot: () -> Unit = {}

    /** Save a rules snapshot and make it the current one. */
    fun writeSnapshot(json: String) {
        // Decoding happens before the file is touched, so JSON that fails to decode throws and
        // leaves the old snapshot and file as they were.
        val fresh = RulesSnapshot.decode(json)
        val dir = snapshotFile.parentFile!!
        dir.mkdirs()
        // Temp then rename, so a crash mid-write cannot leave a truncated file.
        val temp = File.createTempFile("rules", ".tmp", dir)
        try {
            temp.writeText(json)
            check(temp.renameTo(snapshotFile)) { "Could not replace the rules snapshot" }
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes a
            // leftover when writing or renaming failed.
            temp.delete()
        }
        // The in-memory snapshot changes only after the file has been replaced, and listeners are
        // told after that.
        snapshot = fresh
        onSnapshot()
    }

    /** The rules FayaLink currently knows, or null. */
    fun currentSnapshot(): RulesSnapshot? = snapshot
        ?: if (snapshotFile.exists()) {
            // The first read after start decodes the file and caches it. Later reads use the cache
            // until writeSnapshot replaces it.
            RulesSnapshot.decode(snapshotFile.readText()).also { snapshot = it }
        } else null

    private val capture = Capture(store) { currentSnapshot() }

    // ---- Capture -----------------------------------------------------------

    /** Hand an incoming SMS to the capture step; returns its result code. */
    fun capture(address: String, body: String, receivedAt: Instant, subscriptionId: Int?): Int =
        capture.capture(address, body, receivedAt, subscriptionId)

    // ---- Installation ------------------------------------------------------

    /** A random id for this installation, created once and kept in preferences. */
    val installId: String
        get() = prefs.getString(INSTALL_ID, null) ?: synchronized(this) {
            // The id is re-read under the lock so that two first callers cannot store different
            // ids. apply() updates the in-memory preferences at once, so the next read sees the
            // value.
            prefs.getString(INSTALL_ID, null)
                ?: UUID.randomUUID().toString().also {
                    prefs.edit().putString(INSTALL_ID, it).apply()
                }
        }

    sealed interface LinkOutcome {
        data class Linked(val spaceId: Long) : LinkOutcome
        data class Refused(val error: String, val message: String?) : LinkOutcome
        data object Offline : LinkOutcome
    }

    /**
     * Redeem a Space's one-time link code. The device key is stored encrypted
     * through [cipher]; a successful link is followed by a check-in.
     */
    fun link(code: String, baseUrl: String): LinkOutcome {
        return when (val outcome = apiFor(baseUrl).link(
            LinkRequest(code, installId, deviceLabel(), appVersion),
        )) {
            is FayaLinkApi.Outcome.Ok -> {
                val v = outcome.value
                val spaceId = store.saveSpace(
                    baseUrl = baseUrl,
                    serverId = v.space.id,
                    name = v.space.name,
                    currency = v.space.currency,
                    deviceId = v.device.id,
                    keyCipher = cipher.encrypt(v.deviceKey),
                    accountSalt = v.space.accountSalt,
                    url = v.space.url,
                )
                // The check-in runs only after the space is saved, and it also updates the
                // receiver.
                checkIn()
                LinkOutcome.Linked(spaceId)
            }
            is FayaLinkApi.Outcome.Failed ->
                LinkOutcome.Refused(outcome.error ?: "server_error", outcome.message)
            FayaLinkApi.Outcome.Offline -> LinkOutcome.Offline
        }
    }

    // ---- Choosing what to send --------------------------------------------

    /**
     * One account chosen for linking. When [number] is null, a salted reference
     * of [key] is sent in its place.
     */
    data class AccountToLink(
        val key: String,
        val providerId: String,
        val maskedNumber: String,
        val number: String? = null,
    )

    sealed interface AccountOutcome {
        val key: String
        data class Linked(override val key: String, val linkId: Long) : AccountOutcome
        data class Failed(override val key: String, val error: String, val message: String?) : AccountOutcome
    }

    /**
     * Link the chosen accounts to a space, one request per account, so each
     * account gets its own outcome.
     */
    fun linkAccounts(
        spaceId: Long,
        accounts: List<AccountToLink>,
        consentVersion: String,
        consentedAt: String,
    ): List<AccountOutcome> {
        val space = store.space(spaceId)
        // A space without a key can no longer be spoken to.
        val unlocked = space?.takeIf { it.keyCipher != null }
            ?: return accounts.map { AccountOutcome.Failed(it.key, "removed", null) }
        // When no device key can be recovered, every account is refused as "unauthorized". The
        // receiver is still updated.
        val deviceKey = deviceKey(store, cipher, unlocked)
            ?: return accounts.map { AccountOutcome.Failed(it.key, "unauthorized", null) }
                .also { updateReceiver() }

        // Accounts still waiting on an unlink have it sent first; if that
        // cannot be sent, those accounts are refused.
        return synchronized(store.accountRequests) {
            val unlinking = store.links(spaceId).filter { it.pendingUnlink != null }
                .associateBy { it.accountKey }
            val blocked = accounts.any { it.key in unlinking }
            // Pending unlinks are sent once per call, and only when one of the chosen accounts is
            // waiting on one.
            val drain = if (blocked) Uploader(store, cipher, apiFor).sendUnlinks(unlocked, deviceKey) else null
            accounts.map { chosen ->
                if (drain != null && chosen.key in unlinking) {
                    AccountOutcome.Failed(
                        chosen.key,
                        if (drain is Uploader.Result.RetryAfter) "rate_limited" else "offline",
                        null,
                    )
                } else {
                    // Re-read the space so one removed mid-way refuses the remaining accounts.
                    if (store.space(spaceId)?.keyCipher == null) {
                        AccountOutcome.Failed(chosen.key, "removed", null)
                    } else {
                        // An account number and a reference are never both sent. The reference is
                        // derived from the key with this space's salt.
                        val reference = if (chosen.number == null) {
                            AccountRefs.of(chosen.key, unlocked.accountSalt)
                        } else null
                        val request = LinkAccountRequest(
                            carrier = chosen.providerId,
                            number = chosen.number,
                            accountRef = reference,
                            maskedNumber = chosen.maskedNumber,
                            consentVersion = consentVersion,
                            consentedAt = consentedAt,
                        )
                        when (val outcome = apiFor(unlocked.baseUrl).linkAccount(deviceKey, request)) {
                            is FayaLinkApi.Outcome.Ok -> {
                                val id = store.addLink(
                                    spaceId = spaceId,
                                    linkedAccountId = outcome.value.id,
                                    accountKey = chosen.key,
                                    carrier = chosen.providerId,
                                    maskedNumber = chosen.maskedNumber,
                                    consentVersion = consentVersion,
                                    consentedAt = consentedAt,
                                )
                                AccountOutcome.Linked(chosen.key, id)
                            }
                            is FayaLinkApi.Outcome.Failed -> {
                                // A 401 marks the whole space removed, with the reason taken from
                                // the error code.
                                if (outcome.status == 401) store.markRemoved(spaceId, removalReason(outcome.error))
                                AccountOutcome.Failed(chosen.key, outcome.error ?: "server_error", outcome.message)
                            }
                            FayaLinkApi.Outcome.Offline -> AccountOutcome.Failed(chosen.key, "offline", null)
                        }
                    }
                }
            }
        }.also { updateReceiver() }
    }

    // ---- Stopping ----------------------------------------------------------

    /** Stop sending for an account. [mode] is "keep" or "delete". */
    fun unlink(linkId: Long, mode: String) {
        // An unknown mode throws before the store is changed.
        require(mode == "keep" || mode == "delete") { "Unknown mode $mode" }
        store.stopLink(linkId, mode)
        updateReceiver()
        FayaLinkScheduler.uploadSoon(context)
    }

    // ---- History -----------------------------------------------------------

    /** Queue past payments for an active link, keeping only those in the space's
     *  currency. Returns how many rows were queued. */
    fun enqueueHistory(linkId: Long, rows: List<PaymentFields>, history: Boolean = true): Int {
        // Returns 0 without queuing when the link is missing or inactive, or its space has no
        // currency.
        val link = store.link(linkId)?.takeIf { it.active } ?: return 0
        val space = store.space(link.spaceId)
        val currency = space?.currency ?: return 0
        // Rows that cannot be built, or that enqueue reports false for, are not counted.
        return rows.filter { it.isIn(currency) }.count { payment ->
            val row = Rows.build(link.carrier, link.maskedNumber, currency, payment)
                ?: return@count false
            store.enqueue(
                spaceId = link.spaceId,
                linkId = link.id,
                payload = row,
                occurredAt = payment.occurredAt.toEpochMilli(),
                history = history,
                ruleCategory = payment.ruleCategory,
                payeeCategory = payment.payeeCategory,
            )
        }.also { if (it > 0) FayaLinkScheduler.uploadSoon(context) }
    }

    fun markHistoryQueued(linkId: Long, total: Int) {
        store.markHistoryQueued(linkId, total)
    }

    // ---- Pausing -----------------------------------------------------------

    /** Resuming asks the uploader to run soon. */
    fun setPaused(linkId: Long, paused: Boolean) {
        store.setPaused(linkId, paused)
        // Pausing schedules nothing. Only resuming asks for an upload.
        if (!paused) FayaLinkScheduler.uploadSoon(context)
    }

    // ---- Picking a category -----------------------------------------------

    /** The client id the row for this payment would carry, or null when the
     *  account is not linked or the payment is not in the space's currency. */
    fun clientIdFor(accountKey: String, fields: PaymentFields): String? {
        val link = store.activeLinks().firstOrNull { it.accountKey == accountKey }
            ?: return null
        val space = store.space(link.spaceId) ?: return null
        val currency = space.currency ?: return null
        if (!fields.isIn(currency)) return null
        return Rows.build(link.carrier, link.maskedNumber, currency, fields)?.clientId
    }

    /** JSON list of the phone's categories. */
    fun categories(): String = buildJsonArray {
        for (category in store.phoneCategories()) {
            addJsonObject {
                put("id", category.id)
                put("name", category.name)
                put("direction", category.direction)
                put("archived", category.archived)
                put("uses", category.uses)
                put("waiting", category.waiting)
            }
        }
    }.toString()

    /** Add a category; answers with its status and id as JSON. */
    fun addCategory(name: String, direction: String): String {
        val (status, id) = when (val result = store.addCategory(name, direction)) {
            is FayaLinkStore.AddResult.Added -> "added" to result.id
            is FayaLinkStore.AddResult.Exists -> "exists" to result.id
            is FayaLinkStore.AddResult.Archived -> "archived" to result.id
        }
        // Only a new category triggers a check-in. "exists" and "archived" change nothing to
        // share.
        if (status == "added") checkInSoonIfSharing()
        return buildJsonObject {
            put("status", status)
            put("id", id)
        }.toString()
    }

    fun renameCategory(id: Long, name: String): Boolean {
        val renamed = store.renameCategory(id, name)
        if (renamed) checkInSoonIfSharing()
        return renamed
    }

    fun setCategoryArchived(id: Long, archived: Boolean) {
        store.setArchived(id, archived)
    }

    fun noteCategoryUsed(id: Long) {
        store.noteUsed(id)
    }

    /** The client id of the row for this payment, whether or not its account is linked. */
    fun paymentKey(accountKey: String, fields: PaymentFields): String? =
        row(accountKey, "", fields)?.clientId

    /**
     * Build the row for a payment. An account that is not linked falls back to
     * the carrier and last digits taken from its key.
     */
    fun row(
        accountKey: String,
        currency: String,
        fields: PaymentFields,
        links: List<FayaLinkStore.Link> = store.activeLinks(),
    ): Payload? {
        val link = links.firstOrNull { it.accountKey == accountKey }
        val carrier = link?.carrier ?: accountKey.substringBefore(':')
        // The account key is read as "<carrier>:<number>". A key with no ':' throws here, because
        // split yields a single element.
        val masked = link?.maskedNumber ?: "•••• ${ClientIds.lastDigits(accountKey.split(':')[1])}"
        return Rows.build(carrier, masked, currency, fields)
    }

    /** A row builder over one read of the active links. */
    fun rows(): (String, String, PaymentFields) -> Payload? {
        // The links are read once and shared by every call of the returned builder, so a batch
        // does not query the store per payment.
        val links = store.activeLinks()
        return { accountKey, currency, fields -> row(accountKey, currency, fields, links) }
    }

    // The payment's direction and counterparty key, or null when either is unknown.
    private fun counterparty(accountKey: String, fields: PaymentFields): Pair<String, String>? {
        val payload = row(accountKey, "", fields) ?: return null
        val key = FayaLinkStore.counterpartyKey(payload.counterpartyNumber, payload.counterpartyName)
            ?: return null
        return payload.direction to key
    }

    /** The category remembered for this payment's counterparty, if any. */
    fun remembered(accountKey: String, fields: PaymentFields): Long? =
        counterparty(accountKey, fields)?.let { store.remembered()[it] }

    /** The category for each payment, by position: entry i answers payment i,
     *  and null means no row could be built for it. */
    fun categoriesOf(payments: List<Pair<String, PaymentFields>>): List<Long?> {
        val links = store.activeLinks()
        val rows = payments.map { (key, fields) -> row(key, "", fields, links) }
        // A stored choice can have a null category, so whether a choice exists is passed
        // separately from its value. Only payments whose row could be built are looked up.
        val chosen = store.choices(rows.mapNotNull { it?.clientId })
        val rules = PaymentCategories(store.phoneCategories(), store.remembered())
        // zip pairs each row with its own payment, so the result has one entry per payment in the
        // same order.
        return rows.zip(payments) { row, (_, fields) ->
            row?.let {
                rules.categoryOf(
                    it.clientId in chosen,
                    chosen[it.clientId],
                    it.reference,
                    it.direction,
                    counterparty = FayaLinkStore.counterpartyKey(
                        it.counterpartyNumber, it.counterpartyName,
                    ),
                    ruleCategory = fields.ruleCategory,
                    payeeCategory = fields.payeeCategory,
                )
            }
        }
    }

    /** JSON saying whether this payment has a stored choice, and its category. */
    fun choice(paymentKey: String): String {
        val choice = store.choice(paymentKey)
        return buildJsonObject {
            put("chosen", choice != null)
            put("categoryId", choice?.categoryId)
        }.toString()
    }

    /**
     * Store the category chosen for a payment, along with its counterparty, and
     * ask for an upload when the account is linked.
     */
    fun choose(accountKey: String, paymentKey: String, categoryId: Long?, payment: PaymentFields) {
        val link = store.activeLinks().firstOrNull { it.accountKey == accountKey }
        // The choice is stored even for an account that is not linked, with a null space.
        store.pick(paymentKey, categoryId, link?.spaceId, counterparty(accountKey, payment))
        if (link != null) FayaLinkScheduler.uploadSoon(context)
    }

    fun setShareCategories(spaceId: Long, share: Boolean) {
        store.setShareCategories(spaceId, share)
        // Only turning sharing on checks in, and it does so straight away.
        if (share) checkIn()
    }

    private fun checkInSoonIfSharing() {
        // Removed spaces do not count as sharing.
        if (store.spaces().any { it.shareCategories && it.removed == null }) {
            FayaLinkScheduler.uploadSoon(context, checkIn = true)
        }
    }

    // ---- Leaving -----------------------------------------------------------

    sealed interface LeaveOutcome {
        data object Left : LeaveOutcome
        data class Failed(val error: String) : LeaveOutcome
    }

    /**
     * Ask the server first, then forget locally. A 401 means the Space has
     * already let us go, so it falls through to forgetting what we have here.
     */
    fun leaveSpace(spaceId: Long, mode: String): LeaveOutcome {
        require(mode == "keep" || mode == "delete") { "Unknown mode $mode" }
        // An unknown space counts as already left.
        val space = store.space(spaceId) ?: return LeaveOutcome.Left

        // Without a recoverable key the server is not asked, and the space is only forgotten
        // locally.
        val key = space.takeIf { it.keyCipher != null }?.let { deviceKey(store, cipher, it) }
        if (key != null) {
            when (val outcome = apiFor(space.baseUrl).leave(key, mode)) {
                is FayaLinkApi.Outcome.Ok -> Unit
                is FayaLinkApi.Outcome.Failed -> when (outcome.status) {
                    401 -> Unit   // already off this Space
                    429 -> return LeaveOutcome.Failed("rate_limited")
                    else -> return LeaveOutcome.Failed("server_error")
                }
                // Nothing is forgotten when offline or refused, so leaving can be retried.
                FayaLinkApi.Outcome.Offline -> return LeaveOutcome.Failed("offline")
            }
        }

        forgetSpace(spaceId)
        return LeaveOutcome.Left
    }

    fun rekeyAccount(from: String, to: String) {
        store.rekeyAccount(from, to)
    }

    fun forgetSpace(spaceId: Long) {
        store.forgetSpace(spaceId)
        updateReceiver()
    }

    // ---- Housekeeping ------------------------------------------------------

    /** Run a check-in, then update the receiver. */
    fun checkIn() {
        CheckIn(store, cipher, apiFor).run()
        updateReceiver()
    }

    /**
     * Run the uploader, unless the server asked us to wait and that wait is
     * still running.
     * @return null while waiting, otherwise the uploader's result.
     */
    @Throws(UnsupportedEncodingException::class)
    fun upload(): Uploader.Result? {
        val wait = prefs.getLong(NOT_BEFORE, 0) - now()
        // Runs unless the wait is between 1 ms and an hour. An unset key defaults to 0, so the
        // wait is negative and the upload goes ahead. An elapsed wait behaves the same way, and a
        // wait longer than MAX_WAIT_MILLIS is ignored. For example, a deadline 30 s away gives
        // 30000 and skips this run.
        if (wait in 1..MAX_WAIT_MILLIS) return null

        val result = Uploader(store, cipher, apiFor).run()
        if (result is Uploader.Result.RetryAfter) {
            // The server's delay is in seconds and is stored as an absolute time in milliseconds.
            // RetryAfter(120) stores now() + 120000. Any other result leaves an earlier deadline
            // in place, and that deadline has already passed by then.
            prefs.edit().putLong(NOT_BEFORE, now() + result.seconds * 1000).apply()
        }
        updateReceiver()
        return result
    }

    fun uploadSoon() = FayaLinkScheduler.uploadSoon(context)

    /** Ask for a check-in and an upload when any space is still active. */
    fun syncSoon() {
        if (store.spaces().any { it.removed == null }) {
            FayaLinkScheduler.uploadSoon(context, checkIn = true)
        }
    }

    /** Enable the SMS receiver only while some account is linked, and cancel the
     *  periodic upload. */
    fun updateReceiver() {
        val running = store.activeLinks().isNotEmpty()
        val state = if (running) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        } else {
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        }
        // DONT_KILL_APP keeps the app process running while the receiver's state changes.
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, FayaLinkSmsReceiver::class.java),
            state,
            PackageManager.DONT_KILL_APP,
        )
        FayaLinkScheduler.cancelPeriodic(context)
    }

    // ---- Status ------------------------------------------------------------

    /**
     * What the Fayalink tab reads, in one JSON string: spaces, their accounts,
     * what is queued and what was rejected.
     */
    fun status(): String = buildJsonObject {
        put("spaces", buildJsonArray {
            for (space in store.spaces()) {
                val links = store.links(space.id)
                // Rows held by a paused account, counted per account and left out of "queued".
                val held = links.associate {
                    it.id to if (it.paused) store.heldCount(it.id) else 0
                }
                add(buildJsonObject {
                    put("id", space.id)
                    put("name", space.name)
                    // A space without its own url falls back to "<baseUrl>/welcome".
                    put("url", space.url ?: "${space.baseUrl}/welcome")
                    put("shareCategories", space.shareCategories)
                    put("removed", space.removed)
                    put("lastSyncAt", space.lastSyncAt?.let { Times.utcSeconds(Instant.ofEpochMilli(it)) })
                    // For example, 10 queued rows with 3 held by a paused account are reported as
                    // 7.
                    put("queued", store.queuedCount(space.id) - held.values.sum())
                    // space.categories must be JSON text, or parsing throws and the whole status
                    // fails.
                    put("categories", Rows.json.parseToJsonElement(space.categories))
                    put("accounts", buildJsonArray {
                        for (link in links) {
                            add(buildJsonObject {
                                put("linkId", link.id)
                                put("linkedAccountId", link.linkedAccountId)
                                put("key", link.accountKey)
                                put("carrier", link.carrier)
                                put("maskedNumber", link.maskedNumber)
                                put("active", link.active)
                                put("stoppedRemotely", link.stoppedRemotely)
                                put("historyQueued", link.historyQueued)
                                put("historyTotal", link.historyTotal)
                                put("historyRemaining", store.historyRemaining(link.id))
                                put("paused", link.paused)
                                put("held", held.getValue(link.id))
                                put("consentVersion", link.consentVersion)
                                put("consentedAt", link.consentedAt)
                            })
                        }
                    })
                    put("rejected", buildJsonArray {
                        for (row in store.rejected(space.id)) {
                            add(buildJsonObject {
                                val entry = Rows.json.parseToJsonElement(row.payload).jsonObject
                                put("clientId", row.clientId)
                                put("errors", buildJsonArray { row.errors.forEach { add(JsonPrimitive(it)) } })
                                // amount, occurred_at and direction must be present in the stored
                                // payload, or getValue throws. counterparty_name may be absent and
                                // becomes JSON null.
                                put("amount", entry.getValue("amount"))
                                put("occurredAt", entry.getValue("occurred_at"))
                                put("direction", entry.getValue("direction"))
                                put("counterparty", entry["counterparty_name"] ?: JsonNull)
                            })
                        }
                    })
                })
            }
        })
    }.toString()
}
