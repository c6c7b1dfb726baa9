/*
 * Keeps budgets, a ledger of payments and a log of sent alerts in one SQLite database at schema
 * version 4. Budgets are stored as JSON text with the row id kept outside the JSON. Payments are
 * written through record, which merges repeats by client id or by account and SMS id, and read
 * back by time range. Alerts are keyed by budget, period start and threshold, so each alert can be
 * marked only once. Steps that touch several tables run inside transaction, so they commit or roll
 * back together.
 */
package com.drademex.app.budgets

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant

/** SQLite store for budgets, the payment ledger and the alerts already sent. */
class BudgetStore(context: Context, name: String = NAME) :
    SQLiteOpenHelper(context, name, null, VERSION) {

    /** Enables the ON DELETE CASCADE from alerts to budgets. */
    override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)

    /**
     * Builds the version 4 schema directly, and its columns must match what onUpgrade produces so
     * fresh and upgraded databases agree.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE budgets (id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " json TEXT NOT NULL, created_at INTEGER NOT NULL)",
        )
        db.execSQL(
            "CREATE TABLE payments (\n" +
                "              client_id TEXT PRIMARY KEY,\n" +
                "              account_key TEXT NOT NULL,\n" +
                "              direction TEXT NOT NULL,\n" +
                "              amount INTEGER NOT NULL,\n" +
                "              fee INTEGER NOT NULL,\n" +
                "              currency TEXT NOT NULL,\n" +
                "              counterparty_number TEXT,\n" +
                "              reference TEXT,\n" +
                "              occurred_at INTEGER NOT NULL,\n" +
                "              counterparty_name TEXT,\n" +
                "              rule_category TEXT,\n" +
                "              payee_category TEXT,\n" +
                "              sms_id TEXT)",
        )
        // Serves the occurred_at range query in payments and the cutoff in prune.
        db.execSQL("CREATE INDEX payments_occurred_at ON payments (occurred_at)")
        // The same statement is used in onUpgrade, so new and upgraded databases get the same
        // index for record's account_key and sms_id lookup.
        db.execSQL(SMS_INDEX)
        // The composite primary key is what lets markAlerted detect a repeat. The cascade removes
        // a budget's alerts when the budget is deleted.
        db.execSQL(
            "CREATE TABLE alerts (\n" +
                "              budget_id INTEGER NOT NULL REFERENCES budgets(id) ON DELETE CASCADE,\n" +
                "              period_start INTEGER NOT NULL,\n" +
                "              threshold INTEGER NOT NULL,\n" +
                "              PRIMARY KEY (budget_id, period_start, threshold))",
        )
    }

    /**
     * The steps are cumulative and run in order. A version 1 database runs the <2, <3 and <4
     * blocks. A version 2 database runs <3, then ==2, then <4.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE payments ADD COLUMN counterparty_name TEXT")
        if (oldVersion < 3) {
            // sms_id lets [record] update a payment already recorded instead
            // of counting it twice.
            db.execSQL("ALTER TABLE payments ADD COLUMN sms_id TEXT")
            db.execSQL("ALTER TABLE payments ADD COLUMN rule_category TEXT")
            db.execSQL("ALTER TABLE payments ADD COLUMN payee_category TEXT")
        }
        // This step must come after the <3 block, because payee_category has to exist before it
        // can be filled.
        if (oldVersion == 2) {
            // v2 kept the category in category_hint; it moves to payee_category.
            db.execSQL("UPDATE payments SET payee_category = category_hint")
        }
        // sms_id is added in the <3 block, so the index is built only after that column exists.
        if (oldVersion < 4) {
            db.execSQL(SMS_INDEX)
        }
    }

    /**
     * Success is marked only when block returns normally. If it throws, endTransaction runs
     * without that mark and everything written inside is rolled back.
     */
    fun <T> transaction(block: () -> T): T {
        writableDatabase.beginTransaction()
        try {
            return block().also { writableDatabase.setTransactionSuccessful() }
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * An id of 0 marks a new budget, and the returned value is the row id from the insert. For an
     * existing budget only the JSON is replaced, and created_at keeps its first value.
     */
    fun save(budget: Budget): Long {
        val json = budget.toJson()
        return if (budget.id == 0L) {
            writableDatabase
                .insertOrThrow("budgets", null, ContentValues().apply {
                    put("json", json)
                    put("created_at", System.currentTimeMillis())
                })
        } else {
            writableDatabase.update(
                "budgets",
                ContentValues().apply { put("json", json) },
                "id = ?",
                arrayOf(budget.id.toString()),
            )
            // Returns the id it was given, without checking the update count.
            budget.id
        }
    }

    /** Ordered by id, so oldest first. */
    fun budgets(): List<Budget> = readableDatabase
        .rawQuery("SELECT id, json FROM budgets ORDER BY id", null)
        .use { rows ->
            buildList {
                // The row id overrides any id carried inside the JSON.
                while (rows.moveToNext()) add(Budget.fromJson(rows.getString(1)).copy(id = rows.getLong(0)))
            }
        }

    /**
     * Returns null when no row has this id.
     */
    fun budget(id: Long): Budget? = readableDatabase
        .rawQuery("SELECT json FROM budgets WHERE id = ?", arrayOf(id.toString()))
        .use { rows ->
            if (rows.moveToFirst()) Budget.fromJson(rows.getString(0)).copy(id = id) else null
        }

    fun delete(id: Long) {
        writableDatabase.delete("budgets", "id = ?", arrayOf(id.toString()))
    }

    // --- ledger ------------------------------------------------------------

    /**
     * Updates the payment already recorded under the same client id, or the
     * same account and SMS id, and inserts it otherwise. True when it was new.
     */
    fun record(payment: LedgerPayment) = transaction {
        // Binds seven values to placeholders 1 to 7 in order, as strings or NULL. COALESCE keeps
        // an existing counterparty name and SMS id, while both categories are overwritten. A NULL
        // smsId never equals anything in SQL, so then only client_id can match. For example, a
        // payment with client id "a" and SMS "s", on an account whose row "b" already holds SMS
        // "s", updates row "b" and inserts nothing.
        val claimed = writableDatabase.compileStatement(
            "UPDATE payments SET counterparty_name = COALESCE(counterparty_name, ?), rule_category = ?, payee_category = ?,\n" +
                "                  sms_id = COALESCE(sms_id, ?) WHERE client_id = ? OR (account_key = ? AND sms_id = ?)",
        ).use { statement ->
            arrayOf<Any?>(
                payment.counterpartyName,
                payment.ruleCategory,
                payment.payeeCategory,
                payment.smsId,
                payment.clientId,
                payment.accountKey,
                payment.smsId,
            ).forEachIndexed { index, value ->
                if (value == null) statement.bindNull(index + 1) else statement.bindString(index + 1, value.toString())
            }
            // executeUpdateDelete returns the number of changed rows, so any count above zero
            // means an existing row took the payment.
            statement.executeUpdateDelete() > 0
        }
        // This runs inside the transaction, so a failed insert also undoes the update attempt.
        if (!claimed) writableDatabase.insertOrThrow("payments", null, values(payment))
        !claimed
    }

    /**
     * Direction is stored as its wire string and the time as epoch milliseconds. Direction.of and
     * Instant.ofEpochMilli in payments read them back.
     */
    private fun values(payment: LedgerPayment): ContentValues = ContentValues().apply {
        put("client_id", payment.clientId)
        put("account_key", payment.accountKey)
        put("direction", payment.direction.wire)
        put("amount", payment.amount)
        put("fee", payment.fee)
        put("currency", payment.currency)
        put("counterparty_number", payment.counterpartyNumber)
        put("reference", payment.reference)
        put("occurred_at", payment.occurredAt.toEpochMilli())
        put("counterparty_name", payment.counterpartyName)
        put("rule_category", payment.ruleCategory)
        put("payee_category", payment.payeeCategory)
        put("sms_id", payment.smsId)
    }

    /** Payments that occurred in [from, to), in [currency] when one is given, oldest first. */
    fun payments(from: Instant, to: Instant, currency: String? = null): List<LedgerPayment> {
        // The filter is appended only when a currency is given, and args gains the matching third
        // value in the same case, so placeholders and arguments stay equal in number.
        val filter = buildString {
            append(" AND currency = ?")
        }
        // The range is half-open. For example, from 1000 to 2000 includes a payment at 1000 and
        // excludes one at 2000. Sorting by client_id orders payments that share a time.
        val args = mutableListOf(from.toEpochMilli().toString(), to.toEpochMilli().toString())
        if (currency != null) {
            args.add(currency)
        }
        return readableDatabase.rawQuery(
            "SELECT client_id, account_key, direction, amount, fee, currency, counterparty_number, reference, occurred_at,\n" +
                "            counterparty_name, rule_category, payee_category, sms_id FROM payments WHERE occurred_at >= ? AND occurred_at < ?" +
                (if (currency == null) "" else filter) +
                " ORDER BY occurred_at, client_id",
            args.toTypedArray(),
        ).use { rows ->
            buildList {
                // Column indexes follow the SELECT list order.
                while (rows.moveToNext()) {
                    add(
                        LedgerPayment(
                            clientId = rows.getString(0),
                            accountKey = rows.getString(1),
                            direction = Direction.of(rows.getString(2)),
                            amount = rows.getLong(3),
                            fee = rows.getLong(4),
                            currency = rows.getString(5),
                            counterpartyNumber = rows.getString(6),
                            reference = rows.getString(7),
                            occurredAt = Instant.ofEpochMilli(rows.getLong(8)),
                            counterpartyName = rows.getString(9),
                            ruleCategory = rows.getString(10),
                            payeeCategory = rows.getString(11),
                            smsId = rows.getString(12),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Each counterparty number in the ledger with how many messages name it, most first. A
     * message recorded under two accounts counts once, as in Spending.
     */
    fun people(): List<Pair<String, Int>> = readableDatabase
        .rawQuery(
            "SELECT counterparty_number, COUNT(DISTINCT COALESCE(sms_id, client_id)) AS uses FROM payments" +
                " WHERE counterparty_number IS NOT NULL GROUP BY counterparty_number" +
                " ORDER BY uses DESC, counterparty_number",
            null,
        )
        .use { rows ->
            buildList { while (rows.moveToNext()) add(rows.getString(0) to rows.getInt(1)) }
        }

    // --- alerts ------------------------------------------------------------

    fun alerted(budgetId: Long, periodStart: Instant, threshold: Int): Boolean = readableDatabase
        .rawQuery(
            "SELECT 1 FROM alerts WHERE budget_id = ? AND period_start = ? AND threshold = ?",
            arrayOf(budgetId.toString(), periodStart.toEpochMilli().toString(), threshold.toString()),
        )
        .use { it.moveToFirst() }

    /** False when this threshold was already marked for the period. */
    fun markAlerted(budgetId: Long, periodStart: Instant, threshold: Int): Boolean =
        writableDatabase.insertWithOnConflict(
            "alerts",
            null,
            ContentValues().apply {
                // These three values form the alerts primary key. A second mark for the same
                // triple is ignored, insertWithOnConflict then returns -1, and the method returns
                // false.
                put("budget_id", budgetId)
                put("period_start", periodStart.toEpochMilli())
                put("threshold", threshold)
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        ) != -1L

    /**
     * After this, markAlerted returns true again for every threshold in this budget period.
     */
    fun clearAlerts(budgetId: Long, periodStart: Instant) {
        writableDatabase.delete(
            "alerts",
            "budget_id = ? AND period_start = ?",
            arrayOf(budgetId.toString(), periodStart.toEpochMilli().toString()),
        )
    }

    // --- retention & deletion ----------------------------------------------

    /** Deletes the payments that occurred before [before]. */
    fun prune(before: Instant) {
        // Removes only ledger rows, and budgets and alerts are untouched.
        writableDatabase.delete("payments", "occurred_at < ?", arrayOf(before.toEpochMilli().toString()))
    }

    /** Deletes the account's payments and the budgets that target it. */
    fun deleteAccount(accountKey: String) = transaction {
        // Runs in one transaction with the budget deletes. Each budget delete also removes its
        // alerts through the cascade enabled in onConfigure.
        writableDatabase.delete("payments", "account_key = ?", arrayOf(accountKey))
        budgets()
            .filter { it.kind == Kind.ACCOUNT && it.target == accountKey }
            .forEach { delete(it.id) }
    }

    /** Drops the payments recorded under [from] and moves its budgets to [to]. */
    fun rekeyAccount(from: String, to: String) = transaction {
        // Payments are deleted, not moved. Each budget keeps its id through save, so its alerts
        // stay attached.
        writableDatabase.delete("payments", "account_key = ?", arrayOf(from))
        budgets()
            .filter { it.kind == Kind.ACCOUNT && it.target == from }
            .forEach { save(it.copy(target = to)) }
    }

    companion object {
        const val NAME = "budgets.db"
        /**
         * Raising this requires a matching step in onUpgrade.
         */
        private const val VERSION = 4

        /**
         * Shared by onCreate and onUpgrade.
         */
        private const val SMS_INDEX = "CREATE INDEX payments_account_sms ON payments (account_key, sms_id)"
    }
}
