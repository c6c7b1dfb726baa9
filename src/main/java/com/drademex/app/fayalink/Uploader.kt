package com.drademex.app.fayalink

import com.drademex.app.crash.CrashReporter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Sends the pending unlinks, queued rows and category choices of every linked space.
 */
class Uploader(
    private val store: FayaLinkStore,
    private val cipher: KeyCipher,
    private val apiFor: (String) -> FayaLinkApi,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val checkIn = CheckIn(store, cipher, apiFor)

    /**
     * What the caller does next. [Done]: nothing is left; [Retry]: try again later;
     * [RetryAfter]: wait at least [RetryAfter.seconds] before trying again.
     */
    sealed interface Result {
        data object Done : Result
        data object Retry : Result
        data class RetryAfter(val seconds: Long) : Result
    }

    /**
     * A space whose key can't be read is skipped. With no spaces the fold stays Done.
     */
    fun run(): Result = linkedSpaces(store)
        .mapNotNull { space ->
            val key = deviceKey(store, cipher, space) ?: return@mapNotNull null
            SpaceRun(space, apiFor(space.baseUrl), key).run()
        }
        .fold(Result.Done as Result, ::worse)

    /** Sends only the space's pending unlinks, with the given device key. */
    fun sendUnlinks(space: FayaLinkStore.Space, key: String): Result? =
        SpaceRun(space, apiFor(space.baseUrl), key).sendUnlinks()

    /**
     * The more pressing of two outcomes: a rate limit (the longer one when both are)
     * over a retry, and a retry over done.
     */
    private fun worse(a: Result, b: Result): Result = when {
        // Example: RetryAfter(30) and RetryAfter(120) give RetryAfter(120); Retry and
        // RetryAfter(30) give RetryAfter(30).
        a is Result.RetryAfter && b is Result.RetryAfter -> Result.RetryAfter(maxOf(a.seconds, b.seconds))
        a is Result.RetryAfter -> a
        b is Result.RetryAfter -> b
        a == Result.Retry || b == Result.Retry -> Result.Retry
        else -> Result.Done
    }

    private inner class SpaceRun(
        private val space: FayaLinkStore.Space,
        private val api: FayaLinkApi,
        private val key: String,
    ) {
        private var removed = false
        private var stoppedThere = false

        /**
         * Order: unlinks, then rows, then a check-in if a link was stopped, then category choices.
         * After a 401 nothing else is sent.
         */
        fun run(): Result {
            sendUnlinks()?.let { return it }
            if (!removed) uploadQueue()?.let { return it }
            if (stoppedThere && !removed) checkIn.check(space, api, key)
            if (!removed) sendCategories()?.let { return it }
            return Result.Done
        }

        fun sendUnlinks(): Result? {
            // Pending unlinks are read and cleared under the account-request lock.
            synchronized(store.accountRequests) {
                store.links(space.id).filter { it.pendingUnlink != null }.forEach { link ->
                    val outcome = api.unlink(key, link.linkedAccountId, link.pendingUnlink!!)
                    if (outcome is FayaLinkApi.Outcome.Ok) store.clearPendingUnlink(link.id)
                    else {
                        // A permanent refusal clears the unlink so it isn't sent again.
                        failed(outcome) { store.clearPendingUnlink(link.id) }?.let { return it }
                    }
                    // A 401 marked the space removed, so the remaining unlinks are left as they
                    // are.
                    if (removed) return null
                }
            }
            return null
        }

        private fun uploadQueue(): Result? {
            while (true) {
                val batch = store.nextBatch(space.id, BATCH)
                if (batch.isEmpty()) return null
                // Read again for each batch; getValue throws if a queued row's link no longer
                // exists.
                val links = store.links(space.id).associateBy { it.id }
                send(batch, links)?.let { return it }
                if (removed) return null
            }
        }

        private fun send(
            batch: List<FayaLinkStore.Queued>,
            links: Map<Long, FayaLinkStore.Link>,
        ): Result? {
            val suggestions = Suggestions(batch)
            val body = batch.map { row ->
                suggestions.withCategory(withAccount(row, links.getValue(row.linkId)), row)
            }
            when (val outcome = api.upload(key, body)) {
                is FayaLinkApi.Outcome.Ok -> {
                    // Rows the server gave no result for stay queued. Retry also stops the loop,
                    // so the same batch isn't sent again at once.
                    if (!settle(batch, outcome.value.results)) return Result.Retry
                }
                is FayaLinkApi.Outcome.Failed -> when {
                    // Checked before failed, so a 404 on upload always retries and never drops the
                    // batch, unlike other 404s in GIVE_UP.
                    outcome.status == 404 ->
                        return Result.Retry
                    // The server rejects a bad batch as a whole, so it is halved until the bad row
                    // is alone. Example: 100 rows become 50 and 50, then 25s, down to single rows.
                    // A single row then falls through to failed and is rejected by itself.
                    outcome.error == "invalid_batch" && batch.size > 1 -> {
                        // The batch is rejected as a whole: send each half on its own.
                        val half = batch.size / 2
                        send(batch.take(half), links)?.let { return it }
                        // The first half may have got a 401; the second half is then not sent.
                        if (removed) return null
                        return send(batch.drop(half), links)
                    }
                    else -> return failed(outcome) {
                        val reason = outcome.message ?: outcome.error ?: "Rejected"
                        batch.forEach { store.reject(it, listOf(reason)) }
                    }
                }
                else -> return Result.Retry
            }
            return null
        }

        /** The row's payload with the server id of the account it belongs to. */
        private fun withAccount(row: FayaLinkStore.Queued, link: FayaLinkStore.Link): JsonObject =
            JsonObject(
                Rows.json.parseToJsonElement(row.payload).jsonObject +
                    ("linked_account_id" to JsonPrimitive(link.linkedAccountId)),
            )

        /** The category suggestions one batch is sent with, resolved once per batch. */
        private inner class Suggestions(batch: List<FayaLinkStore.Queued>) {
            private val choices = store.choices(batch.map { it.clientId })
            private val categories =
                PaymentCategories(store.phoneCategories(), store.remembered())
            private val links = store.categoryLinks(space.id).associateBy { it.categoryId }

            /**
             * Adds the suggested category's name to a row the user has made no choice for
             * and that has no named category, when there is a name that may be sent.
             */
            fun withCategory(json: JsonObject, row: FayaLinkStore.Queued): JsonObject {
                // The user's choice is sent on its own by sendCategories, so no suggestion is
                // added.
                if (row.clientId in choices) return json
                val payment = Rows.json.decodeFromString(Payload.serializer(), row.payload)
                if (categories.named(payment.reference, payment.direction) != null) return json
                val counterparty = FayaLinkStore.counterpartyKey(
                    payment.counterpartyNumber, payment.counterpartyName)
                val name = categories.suggested(payment.direction, counterparty,
                    row.ruleCategory, row.payeeCategory)
                    ?.let(::nameFor) ?: return json
                return JsonObject(json + ("category_name" to JsonPrimitive(name)))
            }

            /**
             * The server's name for a linked category; otherwise the phone's name, unless
             * categories aren't shared and it isn't a default one.
             */
            private fun nameFor(category: FayaLinkStore.PhoneCategory): String? {
                val serverName = links[category.id]?.serverName
                return when {
                    serverName != null -> serverName
                    space.shareCategories -> category.name
                    FayaLinkStore.isDefault(category.name, category.direction) -> category.name
                    else -> null
                }
            }
        }

        /** Returns false if something was left to be tried again. */
        private fun settle(batch: List<FayaLinkStore.Queued>, results: List<RowResult>): Boolean {
            // A client_id that isn't a JSON primitive keys as null, so it matches no row and that
            // row counts as not accepted.
            val byClient = results.associateBy { (it.clientId as? JsonPrimitive)?.content }
            var allAccepted = true
            val sent = buildList {
                for (row in batch) {
                    val result = byClient[row.clientId]
                    if (result == null) {
                        allAccepted = false
                        continue
                    }
                    when {
                        // Duplicates are already stored on the server, so they are deleted like
                        // new rows.
                        result.status == "created" || result.status == "duplicate" -> add(row.id)
                        ALREADY_IN_SPACE in result.errors -> add(row.id)
                        // Every queued row of that link is dropped. The check-in after the upload
                        // then refreshes the links.
                        NOT_LINKED in result.errors || STOPPED in result.errors -> {
                            store.dropQueue(row.linkId)
                            stoppedThere = true
                        }
                        else -> store.reject(row, result.errors)
                    }
                }
            }
            store.delete(sent)
            store.touchSync(space.id, now())
            return allAccepted
        }

        /** Returns a result to report, or null when nothing is left to retry. */
        private fun sendCategories(): Result? {
            val links = store.categoryLinks(space.id).associateBy { it.categoryId }
            var invalidCategory = false
            var result: Result? = null
            for (choice in store.pendingChoices(space.id)) {
                // Queued behind its transaction, its name rides that row's upload.
                if (store.isQueued(space.id, choice.clientId)) continue
                val existing = choice.categoryId?.let(links::get)
                // A choice with no category reaches setCategory with a null server id.
                if (choice.categoryId != null && existing?.serverId == null) {
                    // Not on the server: wait while it may still be shared, otherwise
                    // mark the choice as sent without sending it.
                    if (space.shareCategories && existing?.refusedName == null) {
                        val category = store.phoneCategory(choice.categoryId)
                        // Waits while the phone category exists and isn't archived, and also while
                        // it is missing. Only an archived one is given up as sent with no server
                        // id.
                        if (category == null || !category.archived) continue
                    }
                    store.choiceSent(choice.clientId, choice.categoryId, null)
                    continue
                }
                val outcome = api.setCategory(key, choice.clientId, existing?.serverId)
                if (outcome is FayaLinkApi.Outcome.Ok) {
                    store.choiceSent(choice.clientId, choice.categoryId, outcome.value)
                } else if (outcome is FayaLinkApi.Outcome.Failed && outcome.error == "invalid_category") {
                    store.choiceSent(choice.clientId, choice.categoryId, null)
                    invalidCategory = true
                } else {
                    result = failed(outcome) { store.choiceSent(choice.clientId, choice.categoryId, null) }
                }
                // Choices after a failure or a removal stay pending for the next run.
                if (result != null || removed) break
            }
            // A category the server no longer knows: check in to refresh the links.
            if (invalidCategory && !removed) checkIn.check(space, api, key)
            return result
        }

        /**
         * Null means carry on, except after a 401, where removed is set and every caller stops
         * this space's run.
         */
        private fun failed(
            outcome: FayaLinkApi.Outcome<*>,
            drop: () -> Unit,
        ) = when (outcome) {
            is FayaLinkApi.Outcome.Failed -> when {
                outcome.status == STATUS_UNAUTHORIZED -> {
                    store.markRemoved(space.id, removalReason(outcome.error))
                    removed = true
                    null
                }
                // Example: a 429 with no Retry-After asks the caller to wait 60 seconds.
                outcome.status == STATUS_TOO_MANY -> Result.RetryAfter(outcome.retryAfterSeconds ?: DEFAULT_RETRY_AFTER)
                // A permanent refusal: drop what was refused instead of retrying it.
                outcome.error != null && outcome.status in GIVE_UP -> {
                    drop()
                    null
                }
                else -> Result.Retry
            }
            else -> Result.Retry
        }
    }

    companion object {
        /**
         * Most rows sent in one upload; invalid batches are split below this.
         */
        const val BATCH = 100

        private const val STATUS_UNAUTHORIZED = 401
        private const val STATUS_TOO_MANY = 429

        /** Used when a rate-limited reply doesn't say how long to wait. */
        private const val DEFAULT_RETRY_AFTER = 60L

        /**
         * Compared verbatim with the server's error text, so these must match it exactly.
         */
        const val NOT_LINKED = "linked_account_id isn't an account linked on this phone"
        const val ALREADY_IN_SPACE = "client_id is already used in this space"

        const val STOPPED = "Linked account is stopped"

        /** Statuses after which a refused item is dropped rather than retried. */
        private val GIVE_UP = setOf(400, 404, 422)
    }
}

/** Why a space was removed after a 401: "revoked" for a revoked device, else "unauthorized". */
internal fun removalReason(error: String?): String =
    if (error == "device_revoked") "revoked" else "unauthorized"

/** Every space this phone is still linked to. */
internal fun linkedSpaces(store: FayaLinkStore): List<FayaLinkStore.Space> =
    store.spaces().filter { it.removed == null && it.keyCipher != null }

/**
 * A space's device key, or null when it can't be decrypted, in which case the space is
 * marked removed.
 */
internal fun deviceKey(
    store: FayaLinkStore, cipher: KeyCipher, space: FayaLinkStore.Space,
): String? = try {
    // Callers pass spaces with a key cipher, as linkedSpaces ensures; a null one throws here and
    // is not caught.
    cipher.decrypt(space.keyCipher!!)
} catch (lost: DeviceKeyLost) {
    CrashReporter.record(lost, "FayaLink reading a device key")
    // A removed space is left out of linkedSpaces on later runs.
    store.markRemoved(space.id, "unauthorized")
    null
}
