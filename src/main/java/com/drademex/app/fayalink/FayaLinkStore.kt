/*
 * Stores, in one SQLite database, spaces and their linked accounts, a per-space outbound queue of
 * payloads with a table for rejected ones, and a phone-wide category list. That list is mapped
 * onto each space's server categories, with per-message choices and remembered counterparty picks
 * kept beside it. Reads go through the query helper, which turns cursor rows into the nested data
 * classes. Multi-step writes go through the transaction helper so they commit or roll back
 * together. A payload row is written by enqueue, read by nextBatch, and leaves through delete or
 * reject, while stopping a link or removing a space drops its queued rows. onCreate builds schema
 * version 8 in one step; onUpgrade walks older installs forward one version at a time.
 */
package com.drademex.app.fayalink

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.drademex.app.crash.CrashReporter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * A null name makes SQLiteOpenHelper open an in-memory database. maxQueued caps the queued rows
 * per space in enqueue. The version number passed here must match the last step in onUpgrade.
 */
class FayaLinkStore(
    context: Context,
    name: String? = NAME,
    private val maxQueued: Int = MAX_QUEUED,
) : SQLiteOpenHelper(context, name, null, 8) {

    // Shared monitors for callers to synchronise on.
    val accountRequests = Any()
    val checkIns = Any()

    override fun onConfigure(db: SQLiteDatabase) {
        // SQLite leaves foreign keys off for each connection unless told otherwise. Without this
        // call, the ON DELETE CASCADE and SET NULL clauses below never fire, so forgetSpace would
        // leave a deleted space's links, queue and category links behind.
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * Fresh installs never run onUpgrade, so every column an upgrade step adds must also be
     * declared here.
     */
    override fun onCreate(db: SQLiteDatabase) = db.run {
        // UNIQUE (base_url, server_id) is what lets saveSpace update first and insert second.
        // categories holds a JSON array, and account_salt has no default on fresh installs.
        execSQL(
            """CREATE TABLE spaces (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              base_url TEXT NOT NULL,
              server_id INTEGER NOT NULL,
              name TEXT NOT NULL,
              currency TEXT NOT NULL,
              device_id INTEGER NOT NULL,
              key_cipher TEXT,
              removed TEXT,
              last_sync_at INTEGER,
              categories TEXT NOT NULL DEFAULT '[]',
              url TEXT,
              share_categories INTEGER NOT NULL DEFAULT 0,
              categorised_since TEXT,
              account_salt TEXT NOT NULL,
              UNIQUE (base_url, server_id))""",
        )

        // Links cascade away with their space. active starts at 1, so a new row is live at once.
        execSQL(
            """CREATE TABLE links (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              space_id INTEGER NOT NULL REFERENCES spaces(id) ON DELETE CASCADE,
              linked_account_id INTEGER NOT NULL,
              account_key TEXT NOT NULL,
              carrier TEXT NOT NULL,
              masked_number TEXT NOT NULL,
              active INTEGER NOT NULL DEFAULT 1,
              stopped_remotely INTEGER NOT NULL DEFAULT 0,
              pending_unlink TEXT,
              history_queued INTEGER NOT NULL DEFAULT 0,
              history_total INTEGER NOT NULL DEFAULT 0,
              consent_version TEXT,
              consented_at TEXT,
              paused INTEGER NOT NULL DEFAULT 0)""",
        )
        // Serves links(spaceId) and the space_id filters in markRemoved and updateFromCheckIn.
        execSQL("CREATE INDEX links_by_space ON links (space_id)")

        // UNIQUE (space_id, client_id) turns a second enqueue of the same message into a no-op
        // within one space. The same client id can still sit in two spaces' queues.
        execSQL(
            """CREATE TABLE queue (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              space_id INTEGER NOT NULL REFERENCES spaces(id) ON DELETE CASCADE,
              link_id INTEGER NOT NULL REFERENCES links(id) ON DELETE CASCADE,
              client_id TEXT NOT NULL,
              payload TEXT NOT NULL,
              occurred_at INTEGER NOT NULL,
              history INTEGER NOT NULL,
              rule_category TEXT,
              payee_category TEXT,
              UNIQUE (space_id, client_id))""",
        )
        // Matches the occurred_at, id ordering that nextBatch reads and that enqueue's trim
        // deletes by.
        execSQL("CREATE INDEX queue_by_age ON queue (space_id, occurred_at, id)")
        // Covers the link_id lookups in stopLink, dropQueue, heldCount and historyRemaining.
        execSQL("CREATE INDEX queue_by_link ON queue (link_id, history)")

        // One row per space and message, so reject replaces an earlier rejection of the same
        // client id.
        execSQL(
            """CREATE TABLE rejected (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              space_id INTEGER NOT NULL REFERENCES spaces(id) ON DELETE CASCADE,
              client_id TEXT NOT NULL,
              payload TEXT NOT NULL,
              errors TEXT NOT NULL,
              UNIQUE (space_id, client_id))""",
        )
        // The category tables must exist before remembered, whose foreign key points at
        // phone_categories.
        createCategoryTables(this)
        createRemembered(this)
    }

    /**
     * Each step runs for every older version, in order. For example, oldVersion 4 runs the steps
     * for 5, 6, 7 and 8 in turn, and the schema it reaches must equal what onCreate builds.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE links ADD COLUMN consent_version TEXT")
            db.execSQL("ALTER TABLE links ADD COLUMN consented_at TEXT")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE links ADD COLUMN paused INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE spaces ADD COLUMN url TEXT")
        }
        // The migration reads the old categories table, so dropping it must stay the last action
        // of this step.
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE spaces ADD COLUMN share_categories INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE spaces ADD COLUMN categorised_since TEXT")
            // Replaces the per-space categories table with the phone's own list.
            createCategoryTables(db)
            migrateChosenCategories(db)
            db.execSQL("DROP TABLE categories")
        }
        // CONFLICT_IGNORE against UNIQUE (direction, name_key) skips any name already present
        // under another case or spacing. For example, a stored "rent" under "out" blocks "Rent".
        if (oldVersion < 6) {
            // Adds defaults missing from older installs; existing rows are left alone.
            for ((direction, names) in listOf(
                "in" to listOf("Salary", "Gifts received", "Loans"),
                "out" to listOf(
                    "Food & groceries", "Rent", "School fees", "Health",
                    "Family & gifts", "Church & giving", "Savings & susu", "Loan repayments",
                ),
            )) {
                for (name in names) {
                    db.insertWithOnConflict(
                        "phone_categories",
                        null,
                        categoryValues(name, direction),
                        SQLiteDatabase.CONFLICT_IGNORE,
                    )
                }
            }
        }
        // Creates remembered and adds the queue's two category columns for installs older than 7.
        if (oldVersion < 7) {
            createRemembered(db)
            addQueuedCategories(db)
        }
        // Installs below 7 skip this step because step 7 already added both columns; adding them a
        // second time would fail with a duplicate-column error.
        if (oldVersion == 7) {
            // Carries version 7's category_hint over to payee_category.
            addQueuedCategories(db)
            db.execSQL("UPDATE queue SET payee_category = category_hint")
        }
        if (oldVersion < 8) {
            // SQLite only lets ALTER TABLE add a NOT NULL column that carries a non-null default.
            // Existing spaces hold that default until saveSpace or updateFromCheckIn writes their
            // salt.
            db.execSQL("ALTER TABLE spaces ADD COLUMN account_salt TEXT NOT NULL DEFAULT ''")
        }
    }

    /**
     * Called from two exclusive upgrade paths; on any one install it must run at most once.
     */
    private fun addQueuedCategories(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE queue ADD COLUMN rule_category TEXT")
        db.execSQL("ALTER TABLE queue ADD COLUMN payee_category TEXT")
    }

    /**
     * The composite key leaves each counterparty at most one remembered category per direction.
     * Deleting a phone category cascades to its remembered rows.
     */
    private fun createRemembered(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE remembered (
              direction TEXT NOT NULL,
              counterparty TEXT NOT NULL,
              category_id INTEGER NOT NULL REFERENCES phone_categories(id) ON DELETE CASCADE,
              PRIMARY KEY (direction, counterparty))""",
        )
    }

    /**
     * Seeding with insertOrThrow works only because the table was just created empty and
     * DEFAULT_CATEGORIES holds no repeated key within a direction.
     */
    private fun createCategoryTables(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE phone_categories (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              name TEXT NOT NULL,
              name_key TEXT NOT NULL,
              direction TEXT NOT NULL,
              archived INTEGER NOT NULL DEFAULT 0,
              uses INTEGER NOT NULL DEFAULT 0,
              UNIQUE (direction, name_key))""",
        )
        // Maps a phone category to a server category per space. server_id and server_name stay
        // null on a row that only records a refusal.
        db.execSQL(
            """CREATE TABLE category_links (
              space_id INTEGER NOT NULL REFERENCES spaces(id) ON DELETE CASCADE,
              category_id INTEGER NOT NULL REFERENCES phone_categories(id) ON DELETE CASCADE,
              server_id INTEGER,
              server_name TEXT,
              refused_name TEXT,
              PRIMARY KEY (space_id, category_id))""",
        )
        // Lets each server id back at most one phone category per space. SQLite treats NULLs as
        // distinct here, so many refusal-only rows can coexist.
        db.execSQL("CREATE UNIQUE INDEX category_links_by_server ON category_links (space_id, server_id)")
        // One row per message client id. Forgetting a space sets space_id to null but keeps the
        // chosen category; category_id has no delete action, so SQLite refuses to delete a phone
        // category that a choice still references.
        db.execSQL(
            """CREATE TABLE choices (
              client_id TEXT PRIMARY KEY,
              category_id INTEGER REFERENCES phone_categories(id),
              space_id INTEGER REFERENCES spaces(id) ON DELETE SET NULL,
              pending INTEGER NOT NULL DEFAULT 0,
              server_at TEXT)""",
        )
        db.run {
            for ((direction, names) in DEFAULT_CATEGORIES) {
                for (name in names) {
                    insertOrThrow("phone_categories", null, categoryValues(name, direction))
                }
            }
        }
    }

    // Each space's cached categories become phone categories linked to their server ids.
    private fun migrateChosenCategories(db: SQLiteDatabase) {
        // Maps (space id, server category id) to a phone category id. The first pass fills it and
        // the second pass uses it to translate old choices, which stored server ids.
        val mapped = HashMap<Pair<Long, Long>, Long>()
        // The cursor is read fully into a list and closed before the loop starts writing.
        for ((spaceId, raw) in db.rawQuery("SELECT id, categories FROM spaces", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getLong(0) to cursor.getString(1)) }
        }) {
            // The kotlinx serialization exceptions extend IllegalArgumentException. A malformed
            // array is reported and treated as empty, so that space gets no category links and its
            // old choices are skipped below.
            val cached = try {
                Rows.json.decodeFromString(ListSerializer(CategoryJson.serializer()), raw!!)
            } catch (e: IllegalArgumentException) {
                CrashReporter.record(e, "FayaLink migrating a space's categories")
                emptyList()
            }
            // Names that differ only in case or spacing collapse onto one phone row. For example,
            // space 1's "Rent" (server 4) and space 2's "rent " (server 9) share a phone category
            // but get two category_links rows.
            for (category in cached) {
                val existing = db.rawQuery(
                    "SELECT id FROM phone_categories WHERE direction = ? AND name_key = ?",
                    arrayOf(category.direction, nameKey(category.name)),
                ).use { if (it.moveToFirst()) it.getLong(0) else null }
                // The lookup also finds the defaults just seeded by createCategoryTables, so a
                // cached "Rent" reuses that row.
                val id = existing ?: db.insertOrThrow("phone_categories", null, categoryValues(category.name, category.direction))
                mapped[spaceId to category.id] = id
                // If one space has two server categories with the same key, the first link is kept
                // and the second is ignored. Both server ids still map to the phone row in mapped.
                db.insertWithOnConflict(
                    "category_links", null,
                    ContentValues().apply {
                        put("space_id", spaceId)
                        put("category_id", id)
                        put("server_id", category.id)
                        put("server_name", category.name)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
            }
        }
        // Pending choices come first, so they win over settled ones for the
        // same message. A choice whose category could not be mapped is skipped.
        db.rawQuery(
            "SELECT space_id, client_id, category_id, pending FROM categories ORDER BY pending DESC",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val spaceId = cursor.getLong(0)
                // A null category in the old row carries over as an explicit null choice.
                val categoryId = if (cursor.isNull(2)) {
                    null
                } else {
                    // continue skips a choice whose server category had no cached entry for its
                    // space.
                    mapped[spaceId to cursor.getLong(2)] ?: continue
                }
                // client_id is the primary key, so CONFLICT_IGNORE keeps the first row seen; that
                // is why the query sorts pending rows first.
                db.insertWithOnConflict(
                    "choices", null,
                    ContentValues().apply {
                        put("client_id", cursor.getString(1))
                        put("category_id", categoryId)
                        put("space_id", spaceId)
                        put("pending", cursor.getInt(3))
                    },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
            }
        }
    }

    /**
     * Re-saving a known (baseUrl, serverId) pair updates that row and clears removed, so a space
     * marked removed comes back with its new key. On update, last_sync_at, categories and
     * share_categories keep their values. Returns the row id in both branches.
     */
    fun saveSpace(
        baseUrl: String,
        serverId: Long,
        name: String,
        currency: String,
        deviceId: Long,
        keyCipher: String,
        accountSalt: String,
        url: String? = null,
    ): Long {
        val values = ContentValues().apply {
            put("account_salt", accountSalt)
            // A null url keeps the stored one.
            if (url != null) put("url", url)
            put("base_url", baseUrl)
            put("server_id", serverId)
            put("name", name)
            put("currency", currency)
            put("device_id", deviceId)
            put("key_cipher", keyCipher)
            putNull("removed")
        }
        return transaction {
            // Same space id on a different server is a different space.
            if (it.update("spaces", values, "base_url = ? AND server_id = ?", arrayOf(baseUrl, serverId.toString())) > 0) {
                // update returns only a row count, so the id is read back. The unique constraint
                // guarantees single() finds exactly one match.
                spaces().single { s -> s.baseUrl == baseUrl && s.serverId == serverId }.id
            } else {
                // insertOrThrow throws on failure instead of returning -1, which rolls the
                // transaction back.
                it.insertOrThrow("spaces", null, values)
            }
        }
    }

    fun spaces(): List<Space> = query("SELECT * FROM spaces ORDER BY id") { it.toSpace() }

    fun space(id: Long): Space? = query("SELECT * FROM spaces WHERE id = ?", id) { it.toSpace() }.singleOrNull()

    /**
     * Pending flags are cleared before the delete, because ON DELETE SET NULL then nulls
     * choices.space_id and those rows can no longer be found by space. The delete cascades to
     * links, queue, rejected and category_links; choices remain.
     */
    fun forgetSpace(id: Long) {
        transaction {
            it.update(
                "choices",
                ContentValues().apply { put("pending", 0) },
                "space_id = ?",
                arrayOf(id.toString()),
            )
            it.delete("spaces", "id = ?", arrayOf(id.toString()))
        }
    }

    /**
     * Unlike forgetSpace, this keeps the space and link rows and records the reason. With removed
     * set, enqueue's EXISTS check refuses new rows and waitingCheck ignores the space.
     */
    fun markRemoved(id: Long, reason: String) {
        transaction {
            it.update(
                "spaces",
                ContentValues().apply {
                    putNull("key_cipher")
                    put("removed", reason)
                },
                "id = ?",
                arrayOf(id.toString()),
            )
            // The space's links, queue and pending choices go with it.
            it.update("links", ContentValues().apply { put("active", 0) }, "space_id = ?", arrayOf(id.toString()))
            it.delete("queue", "space_id = ?", arrayOf(id.toString()))
            it.update("choices", ContentValues().apply { put("pending", 0) }, "space_id = ?", arrayOf(id.toString()))
        }
    }

    /**
     * A single-row update, so no transaction is needed; an unknown id changes nothing.
     */
    fun touchSync(id: Long, at: Long) {
        writableDatabase.update("spaces", ContentValues().apply { put("last_sync_at", at) }, "id = ?", arrayOf(id.toString()))
    }

    // Also stops every known, active link whose account the server no longer lists.
    fun updateFromCheckIn(
        id: Long,
        name: String,
        url: String?,
        accountSalt: String,
        categories: String,
        activeLinkedAccountIds: Set<Long>,
        knownLinkIds: Set<Long>,
    ) {
        // The field update and every resulting stopLink commit together. stopLink's own
        // transaction nests inside this one.
        transaction { db ->
            db.update(
                "spaces",
                ContentValues().apply {
                    put("name", name)
                    // A null url keeps the stored one.
                    if (url != null) put("url", url)
                    put("account_salt", accountSalt)
                    put("categories", categories)
                },
                "id = ?",
                arrayOf(id.toString()),
            )
            // A link is stopped only when all four tests hold. For example, with knownLinkIds {3,
            // 4} and activeLinkedAccountIds {10}: link 3 on account 10 stays, link 4 on account 11
            // is stopped remotely and its queue rows are dropped, and link 5 is untouched because
            // it is not known.
            for (link in links(id)) {
                if (link.id in knownLinkIds &&
                    link.active &&
                    link.pendingUnlink == null &&
                    link.linkedAccountId !in activeLinkedAccountIds
                ) {
                    // A null pendingUnlink clears that column on the stopped link.
                    stopLink(link.id, pendingUnlink = null, stoppedRemotely = true)
                }
            }
        }
    }

    // An active link for the same account only has its consent fields updated.
    fun addLink(
        spaceId: Long,
        linkedAccountId: Long,
        accountKey: String,
        carrier: String,
        maskedNumber: String,
        consentVersion: String? = null,
        consentedAt: String? = null,
    ): Long {
        // The same values serve both branches. Null consent arguments overwrite the stored consent
        // with null.
        val values = ContentValues().apply {
            put("consent_version", consentVersion)
            put("consented_at", consentedAt)
        }
        // Matches on accountKey among active links only, not on linkedAccountId. An inactive link
        // with the same key does not match, so a new row is inserted beside it.
        links(spaceId).firstOrNull { it.active && it.accountKey == accountKey }
            ?.let { itLink ->
                writableDatabase.update("links", values, "id = ?", arrayOf(itLink.id.toString()))
                return itLink.id
            }
        // Reuses the consent values and adds the identity columns needed for a new row.
        return writableDatabase.insertOrThrow(
            "links",
            null,
            values.apply {
                put("space_id", spaceId)
                put("linked_account_id", linkedAccountId)
                put("account_key", accountKey)
                put("carrier", carrier)
                put("masked_number", maskedNumber)
            },
        )
    }

    /**
     * Rewrites the key on every link in every space that holds it, whether active or not.
     */
    fun rekeyAccount(from: String, to: String) {
        writableDatabase.update(
            "links",
            ContentValues().apply { put("account_key", to) },
            "account_key = ?",
            arrayOf(from),
        )
    }

    fun links(spaceId: Long): List<Link> = query("SELECT * FROM links WHERE space_id = ? ORDER BY id", spaceId) { it.toLink() }

    fun link(id: Long): Link? = query("SELECT * FROM links WHERE id = ?", id) { it.toLink() }.singleOrNull()

    /**
     * Spans all spaces, including removed ones, since markRemoved already set their links
     * inactive.
     */
    fun activeLinks(): List<Link> = query("SELECT * FROM links WHERE active = 1 ORDER BY id") { it.toLink() }

    /**
     * stopped_remotely is written on every call, so a later local stop resets it to 0. The update
     * and the queue delete commit together.
     */
    fun stopLink(linkId: Long, pendingUnlink: String?, stoppedRemotely: Boolean = false) {
        transaction { db ->
            db.update(
                "links",
                ContentValues().apply {
                    put("active", 0)
                    put("stopped_remotely", if (stoppedRemotely) 1 else 0)
                    if (pendingUnlink == null) {
                        putNull("pending_unlink")
                    } else {
                        put("pending_unlink", pendingUnlink)
                    }
                },
                "id = ?",
                arrayOf(linkId.toString()),
            )
            // Undelivered rows of a stopped link are dropped.
            db.delete("queue", "link_id = ?", arrayOf(linkId.toString()))
        }
    }

    /**
     * Leaves active unchanged; a stopped link stays stopped.
     */
    fun clearPendingUnlink(linkId: Long) {
        writableDatabase.update("links", ContentValues().apply { putNull("pending_unlink") }, "id = ?", arrayOf(linkId.toString()))
    }

    fun setPaused(linkId: Long, paused: Boolean) {
        // Pausing only filters nextBatch. enqueue still accepts rows for a paused link, and they
        // wait in the queue.
        writableDatabase.update("links", ContentValues().apply { put("paused", if (paused) 1 else 0) }, "id = ?", arrayOf(linkId.toString()))
    }

    /**
     * Records the total at queue time; historyRemaining counts what is still undelivered against
     * it.
     */
    fun markHistoryQueued(linkId: Long, total: Int) {
        writableDatabase.update(
            "links",
            ContentValues().apply {
                put("history_queued", 1)
                put("history_total", total)
            },
            "id = ?",
            arrayOf(linkId.toString()),
        )
    }

    // Inserts only while the link is active and its space not removed; the
    // check sits inside the insert so it cannot race a teardown.
    fun enqueue(
        spaceId: Long,
        linkId: Long,
        payload: Payload,
        occurredAt: Long,
        history: Boolean,
        ruleCategory: String? = null,
        payeeCategory: String? = null,
    ): Boolean = transaction { db ->
        val inserted = db.compileStatement(
            """INSERT OR IGNORE INTO queue (space_id, link_id, client_id, payload, occurred_at, history, rule_category, payee_category)
               SELECT ?, ?, ?, ?, ?, ?, ?, ? WHERE EXISTS (
                 SELECT 1 FROM links JOIN spaces ON spaces.id = links.space_id
                 WHERE links.id = ? AND links.space_id = ? AND links.active = 1 AND spaces.removed IS NULL)""",
        ).use {
            // The first eight parameters fill the row's columns; the last two repeat the link and
            // space ids for the EXISTS test.
            it.bindLong(1, spaceId)
            it.bindLong(2, linkId)
            it.bindString(3, payload.clientId)
            it.bindString(4, Rows.json.encodeToString(Payload.serializer(), payload))
            it.bindLong(5, occurredAt)
            it.bindLong(6, if (history) 1L else 0L)
            if (ruleCategory == null) it.bindNull(7) else it.bindString(7, ruleCategory)
            if (payeeCategory == null) it.bindNull(8) else it.bindString(8, payeeCategory)
            // Also requires the link to belong to spaceId, so a link id paired with the wrong
            // space inserts nothing.
            it.bindLong(9, linkId)
            it.bindLong(10, spaceId)
            // Returns 1 when a row was inserted. It returns 0 when the link is inactive, the space
            // is removed, the link is in another space, or the client id is already queued in this
            // space.
            it.executeUpdateDelete()
        } == 1
        // Keeps only the newest maxQueued rows of the space.
        if (inserted) {
            // LIMIT -1 OFFSET n skips the newest n rows and deletes the rest. For example, with
            // maxQueued 3 and rows at times 10, 20, 30 and 40, only the row at 10 goes. A newly
            // inserted row older than all others can be trimmed at once while true is still
            // returned.
            db.execSQL(
                "DELETE FROM queue WHERE id IN " +
                    "(SELECT id FROM queue WHERE space_id = ? ORDER BY occurred_at DESC, id DESC LIMIT -1 OFFSET ?)",
                arrayOf<Any>(spaceId, maxQueued),
            )
        }
        inserted
    }

    // Oldest first, skipping paused links.
    fun nextBatch(spaceId: Long, limit: Int): List<Queued> = query(
        "SELECT queue.* FROM queue JOIN links ON links.id = queue.link_id " +
            "WHERE queue.space_id = ? AND links.paused = 0 ORDER BY queue.occurred_at, queue.id LIMIT $limit",
        spaceId,
    ) { row ->
        Queued(
            row.long("id"),
            row.long("space_id"),
            row.long("link_id"),
            row.string("client_id"),
            row.string("payload"),
            row.stringOrNull("rule_category"),
            row.stringOrNull("payee_category"),
        )
    }

    /**
     * Only reports the queue; a message moved to rejected counts as not queued.
     */
    fun isQueued(spaceId: Long, clientId: String): Boolean =
        query("SELECT 1 FROM queue WHERE space_id = ? AND client_id = ?", spaceId, clientId) { true }.isNotEmpty()

    fun delete(ids: Collection<Long>) {
        // Ids no longer present are ignored, and the batch's deletes commit together.
        transaction { for (id in ids) it.delete("queue", "id = ?", arrayOf(id.toString())) }
    }

    fun queuedCount(spaceId: Long): Int = count("SELECT COUNT(*) FROM queue WHERE space_id = ?", spaceId)

    fun heldCount(linkId: Long): Int = count("SELECT COUNT(*) FROM queue WHERE link_id = ?", linkId)

    /**
     * Counts only the rows enqueued with history set, which markHistoryQueued's total is compared
     * against.
     */
    fun historyRemaining(linkId: Long): Int = count("SELECT COUNT(*) FROM queue WHERE link_id = ? AND history = 1", linkId)

    fun dropQueue(linkId: Long) {
        // Unlike stopLink, leaves the link active, so new rows can be queued right after.
        writableDatabase.delete("queue", "link_id = ?", arrayOf(linkId.toString()))
    }

    // Moves a queued row into the rejected table together with its errors.
    fun reject(row: Queued, errors: List<String>) {
        // The insert and delete share one transaction, so the row ends up in exactly one of the
        // two tables. CONFLICT_REPLACE overwrites an earlier rejection of the same message.
        transaction { db ->
            db.insertWithOnConflict(
                "rejected",
                null,
                ContentValues().apply {
                    put("space_id", row.spaceId)
                    put("client_id", row.clientId)
                    put("payload", row.payload)
                    put("errors", Rows.json.encodeToString(errorList, errors))
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            db.delete("queue", "id = ?", arrayOf(row.id.toString()))
        }
    }

    /**
     * Errors are stored as a JSON string array and decoded back per row.
     */
    fun rejected(spaceId: Long): List<Rejection> = query("SELECT * FROM rejected WHERE space_id = ? ORDER BY id", spaceId) {
        Rejection(it.string("client_id"), it.string("payload"), Rows.json.decodeFromString(errorList, it.string("errors")))
    }

    fun phoneCategories(): List<PhoneCategory> {
        // The check loads spaces and category links once, then runs against each row.
        val waiting = waitingCheck()
        return query("SELECT * FROM phone_categories ORDER BY direction, id") { it.toPhoneCategory(waiting) }
    }

    fun phoneCategory(id: Long): PhoneCategory? =
        query("SELECT * FROM phone_categories WHERE id = ?", id) { it.toPhoneCategory(waitingCheck()) }.singleOrNull()

    /**
     * Looks up by nameKey, so "  RENT " finds a stored "Rent".
     */
    fun findCategory(name: String, direction: String): PhoneCategory? =
        query("SELECT * FROM phone_categories WHERE direction = ? AND name_key = ?", direction, nameKey(name)) {
            it.toPhoneCategory(waitingCheck())
        }.singleOrNull()

    /**
     * Running the lookup and insert in one transaction keeps another write from slipping between
     * them. An archived match is reported but not unarchived here.
     */
    fun addCategory(name: String, direction: String): AddResult = transaction { db ->
        val existing = db.rawQuery(
            "SELECT id, archived FROM phone_categories WHERE direction = ? AND name_key = ?",
            arrayOf(direction, nameKey(name)),
        ).use { if (it.moveToFirst()) it.getLong(0) to (it.getInt(1) == 1) else null }
        when {
            existing == null -> AddResult.Added(db.insertOrThrow("phone_categories", null, categoryValues(name, direction)))
            existing.second -> AddResult.Archived(existing.first)
            else -> AddResult.Exists(existing.first)
        }
    }

    // Returns the id of the new row, or of the one already holding this name.
    fun insertCategory(name: String, direction: String): Long = transaction { db ->
        val inserted = db.insertWithOnConflict(
            "phone_categories",
            null,
            categoryValues(name, direction),
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // CONFLICT_IGNORE returns -1 when the unique key already exists; the holder of that key is
        // then looked up by name.
        if (inserted != -1L) inserted else findCategory(name, direction)!!.id
    }

    // Refused when another category of the same direction has the name; a
    // rename clears every space's refusal of the old one.
    fun renameCategory(id: Long, name: String): Boolean = transaction { db ->
        val direction = db.rawQuery("SELECT direction FROM phone_categories WHERE id = ?", arrayOf(id.toString())).use {
            it.moveToFirst()
            it.getString(0)
        }
        // The category's own id is excluded, so renaming "Rent" to "rent" only changes its case.
        val taken = db.rawQuery(
            "SELECT 1 FROM phone_categories WHERE direction = ? AND name_key = ? AND id != ?",
            arrayOf(direction, nameKey(name), id.toString()),
        ).use { it.moveToFirst() }
        if (!taken) {
            db.update(
                "phone_categories",
                ContentValues().apply {
                    put("name", name.trim())
                    put("name_key", nameKey(name))
                },
                "id = ?",
                arrayOf(id.toString()),
            )
            // Clearing refusals makes sharing spaces see the category as waiting again under its
            // new name.
            db.update(
                "category_links",
                ContentValues().apply { putNull("refused_name") },
                "category_id = ?",
                arrayOf(id.toString()),
            )
        }
        !taken
    }

    fun setArchived(id: Long, archived: Boolean) {
        // Archived categories are never reported as waiting.
        writableDatabase.update(
            "phone_categories",
            ContentValues().apply { put("archived", if (archived) 1 else 0) },
            "id = ?",
            arrayOf(id.toString()),
        )
    }

    fun noteUsed(id: Long) {
        // The increment runs in SQL, so no value is read and written back.
        writableDatabase.execSQL("UPDATE phone_categories SET uses = uses + 1 WHERE id = ?", arrayOf<Any>(id))
    }

    fun setShareCategories(spaceId: Long, share: Boolean) {
        // Decides whether waitingCheck considers this space at all.
        writableDatabase.update(
            "spaces",
            ContentValues().apply { put("share_categories", if (share) 1 else 0) },
            "id = ?",
            arrayOf(spaceId.toString()),
        )
    }

    fun setCategorisedSince(spaceId: Long, cursor: String?) {
        // A null cursor stores null.
        writableDatabase.update(
            "spaces",
            ContentValues().apply { put("categorised_since", cursor) },
            "id = ?",
            arrayOf(spaceId.toString()),
        )
    }

    fun categoryLinks(spaceId: Long): List<CategoryLink> =
        query("SELECT * FROM category_links WHERE space_id = ? ORDER BY category_id", spaceId) { it.toCategoryLink() }

    fun linkCategory(spaceId: Long, categoryId: Long, serverId: Long, serverName: String) {
        // CONFLICT_REPLACE clears a prior row for this category and also any other row in the
        // space holding this server id. Under the unique index, that row is deleted, so two phone
        // categories never share one server id. Any refusal is cleared.
        writableDatabase.insertWithOnConflict(
            "category_links",
            null,
            ContentValues().apply {
                put("space_id", spaceId)
                put("category_id", categoryId)
                put("server_id", serverId)
                put("server_name", serverName)
                putNull("refused_name")
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun setServerName(spaceId: Long, categoryId: Long, serverName: String) {
        // Changes nothing if the space has no link row for the category.
        writableDatabase.update(
            "category_links",
            ContentValues().apply { put("server_name", serverName) },
            "space_id = ? AND category_id = ?",
            arrayOf(spaceId.toString(), categoryId.toString()),
        )
    }

    fun refuseCategory(spaceId: Long, categoryId: Long, name: String) {
        transaction { db ->
            val args = arrayOf(spaceId.toString(), categoryId.toString())
            // An existing row keeps its server_id and server_name. Only when none exists is a
            // refusal-only row inserted, with a null server id.
            if (db.update(
                    "category_links",
                    ContentValues().apply { put("refused_name", name) },
                    "space_id = ? AND category_id = ?",
                    args,
                ) == 0
            ) {
                db.insertOrThrow(
                    "category_links",
                    null,
                    ContentValues().apply {
                        put("space_id", spaceId)
                        put("category_id", categoryId)
                        put("refused_name", name)
                    },
                )
            }
        }
    }

    fun unlinkServerCategory(spaceId: Long, serverId: Long) {
        // Deletes the whole row, including any refusal stored on it.
        writableDatabase.delete(
            "category_links",
            "space_id = ? AND server_id = ?",
            arrayOf(spaceId.toString(), serverId.toString()),
        )
    }

    /**
     * Separates a new insert from a match that exists, either live or archived, under the same
     * direction and name key.
     */
    sealed interface AddResult {
        data class Added(val id: Long) : AddResult
        data class Exists(val id: Long) : AddResult
        data class Archived(val id: Long) : AddResult
    }

    /**
     * A null serverId marks a row that holds only refusedName.
     */
    data class CategoryLink(
        val spaceId: Long,
        val categoryId: Long,
        val serverId: Long?,
        val serverName: String?,
        val refusedName: String?,
    )

    /**
     * A null categoryId is an explicit choice of no category. pending marks a choice still to be
     * sent to spaceId.
     */
    data class Choice(val clientId: String, val categoryId: Long?, val spaceId: Long?, val pending: Boolean, val serverAt: String?)

    /**
     * pending is set only when a space is given, so a pick without a space never appears in
     * pendingChoices. Updating first keeps the row's server_at.
     */
    private fun choose(clientId: String, categoryId: Long?, spaceId: Long?) {
        transaction { db ->
            val values = ContentValues().apply {
                put("category_id", categoryId)
                put("space_id", spaceId)
                put("pending", if (spaceId != null) 1 else 0)
            }
            if (db.update("choices", values, "client_id = ?", arrayOf(clientId)) == 0) {
                db.insertOrThrow("choices", null, values.apply { put("client_id", clientId) })
            }
        }
    }

    // `counterparty` is (direction, counterparty); when given, the choice is
    // also remembered for it.
    fun pick(clientId: String, categoryId: Long?, spaceId: Long?, counterparty: Pair<String, String>?) {
        // The outer transaction makes choose's nested transaction and the remembered write commit
        // or fail together.
        transaction {
            choose(clientId, categoryId, spaceId)
            // A null category deletes the counterparty's remembered entry instead of storing null.
            if (counterparty != null) remember(counterparty.first, counterparty.second, categoryId)
        }
    }

    fun choice(clientId: String): Choice? =
        query("SELECT * FROM choices WHERE client_id = ?", clientId) { it.toChoice() }.singleOrNull()

    // Chunked to stay under SQLite's bound-parameter limit.
    fun choices(clientIds: Collection<String>): Map<String, Long?> {
        // Ids with no row are absent from the map, while a row with a null category maps to null;
        // containsKey tells the two apart.
        val out = LinkedHashMap<String, Long?>()
        // Duplicates are removed first. For example, 1200 ids become queries of 500, 500 and 200
        // placeholders.
        for (chunk in clientIds.distinct().chunked(500)) {
            val placeholders = chunk.joinToString(",") { "?" }
            for (choice in query("SELECT * FROM choices WHERE client_id IN ($placeholders)", *chunk.toTypedArray()) { it.toChoice() }) {
                out[choice.clientId] = choice.categoryId
            }
        }
        return out
    }

    fun pendingChoices(spaceId: Long): List<Choice> = query("SELECT * FROM choices WHERE space_id = ? AND pending = 1", spaceId) { it.toChoice() }

    // Only clears pending if the choice still holds the category that was sent.
    fun choiceSent(clientId: String, categoryId: Long?, serverAt: String?) {
        // server_at is overwritten only when the server returned a value.
        val values = ContentValues().apply {
            put("pending", 0)
            if (serverAt != null) put("server_at", serverAt)
        }
        // SQL's "= NULL" matches nothing, so a null category needs IS NULL. For example, if 5 was
        // sent but the user picked 7 before this runs, choiceSent for 5 matches nothing and 7
        // stays pending.
        val (where, args) = if (categoryId == null) "category_id IS NULL" to arrayOf(clientId) else "category_id = ?" to arrayOf(clientId, categoryId.toString())
        writableDatabase.update("choices", values, "client_id = ? AND $where", args)
    }

    /**
     * Keyed by (direction, counterparty), the same pair pick takes.
     */
    fun remembered(): Map<Pair<String, String>, Long> =
        query("SELECT * FROM remembered") { (it.string("direction") to it.string("counterparty")) to it.long("category_id") }
            .toMap()

    // A pending local pick, or a server answer at least as new, wins over this one.
    fun applyWebChoice(spaceId: Long, clientId: String, categoryId: Long?, at: String) {
        transaction { db ->
            choice(clientId)?.let {
                // serverAt and at are compared as strings, so both must sort lexically in time
                // order. Returning from the lambda writes nothing, and the empty transaction still
                // commits.
                if (it.pending || (it.serverAt != null && it.serverAt >= at)) return@transaction
            }
            // Replaces the whole row, so space_id moves to this space and any earlier server_at is
            // overwritten.
            db.insertWithOnConflict(
                "choices",
                null,
                ContentValues().apply {
                    put("client_id", clientId)
                    put("category_id", categoryId)
                    put("space_id", spaceId)
                    put("pending", 0)
                    put("server_at", at)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    /**
     * Writes go through the database directly; called from pick, they join its transaction.
     */
    private fun remember(direction: String, counterparty: String, categoryId: Long?) {
        if (categoryId == null) {
            writableDatabase.delete("remembered", "direction = ? AND counterparty = ?", arrayOf(direction, counterparty))
        } else {
            writableDatabase.insertWithOnConflict(
                "remembered",
                null,
                ContentValues().apply {
                    put("direction", direction)
                    put("counterparty", counterparty)
                    put("category_id", categoryId)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    /**
     * Every argument is bound as text; SQLite's INTEGER column affinity converts it back when
     * compared with integer columns. The cursor is read fully, then closed by use.
     */
    private fun <T> query(sql: String, vararg args: Any, row: (Cursor) -> T): List<T> =
        readableDatabase.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { cursor ->
            buildList { while (cursor.moveToNext()) add(row(cursor)) }
        }

    /**
     * COUNT(*) returns exactly one row, which single() requires.
     */
    private fun count(sql: String, vararg args: Any): Int = query(sql, *args) { it.getInt(0) }.single()

    /**
     * Success is marked only after block returns, so any exception rolls back. When nested, an
     * inner block that throws makes the outermost transaction roll back as well.
     */
    private fun <T> transaction(block: (SQLiteDatabase) -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            block(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * getColumnIndexOrThrow throws on a column name absent from the query, so these helpers need
     * SELECT * or matching aliases.
     */
    private fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column))

    private fun Cursor.stringOrNull(column: String): String? {
        val i = getColumnIndexOrThrow(column)
        return if (isNull(i)) null else getString(i)
    }

    private fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

    private fun Cursor.longOrNull(column: String): Long? {
        val i = getColumnIndexOrThrow(column)
        return if (isNull(i)) null else getLong(i)
    }

    /**
     * Any stored value other than 1 reads as false.
     */
    private fun Cursor.flag(column: String): Boolean = getInt(getColumnIndexOrThrow(column)) == 1

    /**
     * Reads by column name, so the queries feeding it must select every spaces column.
     */
    private fun Cursor.toSpace() = Space(
        id = long("id"),
        baseUrl = string("base_url"),
        serverId = long("server_id"),
        name = string("name"),
        currency = string("currency"),
        deviceId = long("device_id"),
        keyCipher = stringOrNull("key_cipher"),
        removed = stringOrNull("removed"),
        lastSyncAt = longOrNull("last_sync_at"),
        categories = string("categories"),
        url = stringOrNull("url"),
        shareCategories = flag("share_categories"),
        categorisedSince = stringOrNull("categorised_since"),
        accountSalt = string("account_salt"),
    )

    /**
     * Reads history_total directly because no Int helper exists beside flag and long.
     */
    private fun Cursor.toLink() = Link(
        id = long("id"),
        spaceId = long("space_id"),
        linkedAccountId = long("linked_account_id"),
        accountKey = string("account_key"),
        carrier = string("carrier"),
        maskedNumber = string("masked_number"),
        active = flag("active"),
        stoppedRemotely = flag("stopped_remotely"),
        pendingUnlink = stringOrNull("pending_unlink"),
        historyQueued = flag("history_queued"),
        historyTotal = getInt(getColumnIndexOrThrow("history_total")),
        consentVersion = stringOrNull("consent_version"),
        consentedAt = stringOrNull("consented_at"),
        paused = flag("paused"),
    )

    // An archived category is never waiting.
    private fun Cursor.toPhoneCategory(waiting: (Long, String) -> Boolean): PhoneCategory {
        // The id and name are read first because the waiting check needs both.
        val id = long("id")
        val name = string("name")
        val archived = flag("archived")
        return PhoneCategory(
            id,
            name,
            string("direction"),
            archived,
            getInt(getColumnIndexOrThrow("uses")),
            !archived && waiting(id, name),
        )
    }

    /**
     * waiting is computed at read time and has no column.
     */
    data class PhoneCategory(val id: Long, val name: String, val direction: String, val archived: Boolean, val uses: Int, val waiting: Boolean)

    // A category is waiting while any sharing, non-removed space has neither
    // linked it under its current name nor refused that name.
    private fun waitingCheck(): (Long, String) -> Boolean {
        /**
         * Spaces and links are read once, when the check is built; later writes do not change the
         * returned lambda.
         */
        val receiving = spaces().filter { it.shareCategories && it.removed == null }
        /**
         * With no sharing, non-removed space, no category is ever waiting.
         */
        if (receiving.isEmpty()) return { _, _ -> false }
        /**
         * Per space, the category links are indexed by phone category id for lookups in the
         * lambda.
         */
        val correspondence = receiving.map { space ->
            space.id to categoryLinks(space.id).associateBy { it.categoryId }
        }.toMap()
        return { categoryId, name ->
            receiving.any { space ->
                val link = correspondence.getValue(space.id)[categoryId]
                // For example, if space A links category 3 as server "Rent" and its name is
                // "Rent", it is not waiting. Renamed to "Rents", it waits until linked under that
                // name or refused with refusedName "Rents".
                link == null ||
                    (link.refusedName != name && (link.serverId == null || link.serverName != name))
            }
        }
    }

    /**
     * server_id and server_name are read as nullable because refusal-only rows leave them unset.
     */
    private fun Cursor.toCategoryLink(): CategoryLink {
        val spaceId = long("space_id")
        return CategoryLink(
            spaceId,
            long("category_id"),
            longOrNull("server_id"),
            stringOrNull("server_name"),
            stringOrNull("refused_name"),
        )
    }

    /**
     * Nullable columns map onto the nullable fields; pending uses the 1-means-true rule.
     */
    private fun Cursor.toChoice() = Choice(
        string("client_id"),
        longOrNull("category_id"),
        longOrNull("space_id"),
        flag("pending"),
        stringOrNull("server_at"),
    )

    /**
     * removed holds the reason given to markRemoved, and keyCipher is null after removal.
     */
    data class Space(
        val id: Long,
        val baseUrl: String,
        val serverId: Long,
        val name: String,
        val currency: String,
        val deviceId: Long,
        val keyCipher: String?,
        val removed: String?,
        val lastSyncAt: Long?,
        // The space's categories as a JSON array.
        val categories: String,
        val url: String?,
        val shareCategories: Boolean,
        val categorisedSince: String?,
        val accountSalt: String,
    )

    /**
     * pendingUnlink is the text passed to stopLink and is cleared by clearPendingUnlink.
     */
    data class Link(
        val id: Long,
        val spaceId: Long,
        val linkedAccountId: Long,
        val accountKey: String,
        val carrier: String,
        val maskedNumber: String,
        val active: Boolean,
        val stoppedRemotely: Boolean,
        val pendingUnlink: String?,
        val historyQueued: Boolean,
        val historyTotal: Int,
        val consentVersion: String?,
        val consentedAt: String?,
        val paused: Boolean,
    )

    /**
     * payload is the JSON text exactly as enqueue stored it.
     */
    data class Queued(
        val id: Long,
        val spaceId: Long,
        val linkId: Long,
        val clientId: String,
        val payload: String,
        val ruleCategory: String? = null,
        val payeeCategory: String? = null,
    )

    /**
     * errors is decoded from the stored JSON array.
     */
    data class Rejection(val clientId: String, val payload: String, val errors: List<String>)

    companion object {
        // The file name handed to SQLiteOpenHelper when no name is given.
        const val NAME = "fayalink.db"

        // The default per-space queue cap enforced in enqueue.
        const val MAX_QUEUED = 20_000

        // Serializes the error lists for the rejected table.
        private val errorList = ListSerializer(String.serializer())

        // Seeded whole on create and on the version 5 upgrade. The version 6 step adds only its
        // own listed names.
        val DEFAULT_CATEGORIES = listOf(
            "in" to listOf("Salary", "Sales", "Gifts received", "Loans", "Transfers in", "Other income"),
            "out" to listOf(
                "Food & groceries", "Transport", "Airtime & data", "Bills & utilities", "Rent",
                "School fees", "Health", "Family & gifts", "Church & giving", "Savings & susu",
                "Loan repayments", "Stock/Supplies", "Salaries", "Fees & charges", "Transfers out", "Other",
            ),
        )

        // Compares by nameKey, so " salary" counts as the default "Salary" under "in".
        fun isDefault(name: String, direction: String): Boolean =
            DEFAULT_CATEGORIES.any { (d, names) -> d == direction && names.any { nameKey(it) == nameKey(name) } }

        // Kotlin's lowercase() uses the root locale, so keys do not depend on the device language.
        fun nameKey(name: String): String = name.trim().lowercase()

        // The number when it is not blank, otherwise the name's key when it is not empty.
        fun counterpartyKey(number: String?, name: String?): String? {
            // For example, a blank number with the name " Shop A " gives "shop a". Both null gives
            // null.
            number?.takeUnless { it.isBlank() }?.let { return it }
            return name?.let { nameKey(it) }?.takeIf { it.isNotEmpty() }
        }

        // The name is stored trimmed and its key is derived from it, which keeps it consistent
        // with nameKey lookups.
        private fun categoryValues(name: String, direction: String) = ContentValues().apply {
            put("name", name.trim())
            put("name_key", nameKey(name))
            put("direction", direction)
        }
    }
}
