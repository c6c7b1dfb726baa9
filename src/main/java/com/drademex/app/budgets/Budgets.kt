package com.drademex.app.budgets

import android.app.NotificationManager
import android.content.Context
import com.drademex.app.fayalink.CompiledRules
import com.drademex.app.fayalink.FayaLink
import com.drademex.app.fayalink.RulesSnapshot
import com.drademex.app.fayalink.alertKey
import com.drademex.app.fayalink.readPayments
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * Payment budgets behind one entry point: the budgets themselves, the ledger that payment SMS
 * fill, what was spent, and the alerts. Payments are read with FayaLink's rules and keyed by the
 * client id FayaLink builds, so its category choices apply to them.
 */
class Budgets(private val context: Context) {

    private val store = BudgetStore(context)
    private val fayaLink = FayaLink.get(context)
    private val spending = Spending(store, CategoryLookup(fayaLink.store))
    private val prefs = context.getSharedPreferences("budgets", Context.MODE_PRIVATE)
    private val alerts = Alerts(store, spending, BudgetNotifier(context), privacy = { prefs.getBoolean(PRIVACY, false) })
    private val inbox = TelephonyInbox(context)
    private val rules = CompiledRules()

    /** Each budget with its current period and what was spent in it. */
    fun list(): List<BudgetView> {
        val now = Instant.now()
        return store.budgets().map { budget ->
            val range = currentPeriod(budget, now, ZoneId.systemDefault())
            BudgetView(budget, range, spending.spent(budget, range))
        }
    }

    /** The rows behind the budget's spend in its current period; none for an unknown id. */
    fun payments(id: Long): List<LedgerPayment> {
        val budget = store.budget(id) ?: return emptyList()
        return spending.countedPayments(budget, currentPeriod(budget, Instant.now(), ZoneId.systemDefault()))
    }

    /** Stores the budget, new when its id is 0; answers its id. */
    fun save(budget: Budget): Long = store.save(budget)

    fun delete(id: Long) = store.delete(id)

    fun totals(accountKeys: Set<String>, from: Instant, to: Instant): InOut =
        spending.totals(accountKeys, PeriodRange(from, to))

    fun deleteAccount(accountKey: String) = store.deleteAccount(accountKey)

    fun rekeyAccount(from: String, to: String) = store.rekeyAccount(from, to)

    /** Counterparty numbers with how many payments name them. */
    fun people(): List<Pair<String, Int>> = store.people()

    /**
     * Whether an alert would be seen: notifications are on for the app and the alert channel,
     * once created, has not been switched off.
     */
    fun notificationsAllowed(): Boolean {
        val nm = context.getSystemService(NotificationManager::class.java)
        return nm.areNotificationsEnabled() &&
            nm.getNotificationChannel(BudgetNotifier.CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    /** Kept across starts; alerts posted while it is on show no amounts. */
    fun setPrivacy(on: Boolean) = prefs.edit().putBoolean(PRIVACY, on).apply()

    /**
     * Records the payments one SMS carries and runs the alerts on the new ones. Answers how many
     * were new.
     */
    fun onSms(address: String, body: String, receivedAt: Instant, subscriptionId: Int?): Int {
        val recorded = record(fayaLink.currentSnapshot(), listOf(InboxSms(address, body, receivedAt, subscriptionId)))
        alerts.check(recorded, Instant.now())
        return recorded.size
    }

    /**
     * Records the payments in the inbox since the last catch-up and runs the alerts on the new
     * ones. Answers how many were new, or null when the inbox may not be read (no READ_SMS).
     *
     * The last catch-up counts only under the same rules and accounts: after either changes the
     * whole inbox is read again, since messages passed over before may read as payments now.
     * Payments recorded before are updated, not counted twice.
     */
    fun catchUp(): Int? {
        val now = Instant.now()
        val snapshot = fayaLink.currentSnapshot()
        var readable = true
        val catchUp = InboxCatchUp(
            recorder = { messages ->
                if (messages == null) emptyList<LedgerPayment>().also { readable = false }
                else record(snapshot, messages)
            },
            snapshot = { snapshot },
            inbox = inbox,
        )
        val rulesHash = catchUp.rules()
        val accountsHash = catchUp.accounts()
        val same = prefs.getString(CAUGHT_UP_RULES, null) == rulesHash &&
            prefs.getString(CAUGHT_UP_ACCOUNTS, null) == accountsHash
        val since = if (same) Instant.ofEpochMilli(prefs.getLong(CAUGHT_UP_AT, 0L)) else Instant.EPOCH

        val recorded = catchUp.run(since)
        // Without READ_SMS nothing was read, so the last catch-up stays where it was.
        if (!readable) return null
        prefs.edit()
            .putLong(CAUGHT_UP_AT, now.toEpochMilli())
            .putString(CAUGHT_UP_RULES, rulesHash)
            .putString(CAUGHT_UP_ACCOUNTS, accountsHash)
            .apply()
        alerts.check(recorded, now)
        return recorded.size
    }

    /**
     * Reads each message with the rules in [snapshot] and records every payment it carries, one
     * per account it is read under. Answers the payments that were new to the ledger.
     */
    private fun record(snapshot: RulesSnapshot?, messages: List<InboxSms>): List<LedgerPayment> {
        // Without rules nothing reads as a payment.
        if (snapshot == null) return emptyList()
        val readers = rules.of(snapshot)
        val row = fayaLink.rows()
        return messages.flatMap { sms ->
            // The rows of one message share its SMS id, so Spending counts the message once
            // however many accounts it is read under.
            val smsId = alertKey(sms.address, sms.body)
            readPayments(snapshot, readers, sms.address, sms.sentAt, sms.body, sms.subscriptionId)
                .mapNotNull { (carrier, account, fields) ->
                    val currency = fields.currency ?: carrier.currency
                    // The payload carries the client id as FayaLink builds it and the amounts
                    // with two decimals; none is built without a readable amount.
                    val payload = row(account.key, currency, fields) ?: return@mapNotNull null
                    LedgerPayment(
                        clientId = payload.clientId,
                        accountKey = account.key,
                        direction = Direction.of(payload.direction),
                        amount = minor(payload.amount),
                        fee = payload.fee?.let(::minor) ?: 0L,
                        currency = currency,
                        counterpartyNumber = payload.counterpartyNumber,
                        reference = payload.reference,
                        occurredAt = fields.occurredAt,
                        counterpartyName = payload.counterpartyName,
                        ruleCategory = fields.ruleCategory,
                        payeeCategory = fields.payeeCategory,
                        smsId = smsId,
                    ).takeIf { store.record(it) }
                }
        }
    }

    /** "1234.50" to 123450. */
    private fun minor(twoPlaces: String): Long = BigDecimal(twoPlaces).movePointRight(2).longValueExact()

    companion object {
        private const val PRIVACY = "privacy"
        private const val CAUGHT_UP_AT = "caught_up_at"
        private const val CAUGHT_UP_RULES = "caught_up_rules"
        private const val CAUGHT_UP_ACCOUNTS = "caught_up_accounts"

        /**
         * Every budgets call runs here, one at a time in arrival order, off the main thread.
         */
        val background: ExecutorService = Executors.newSingleThreadExecutor()

        @Volatile
        private var instance: Budgets? = null

        /** The one instance for the running app process. */
        fun get(context: Context): Budgets = instance ?: synchronized(this) {
            instance ?: Budgets(context.applicationContext).also { instance = it }
        }

        /** The budget a notification tap asked to open, until Dart takes it. */
        private val opened = AtomicReference<Long?>()

        fun open(id: Long) = opened.set(id)

        /** The budget to open, once; null when there is none. */
        fun takeOpened(): Long? = opened.getAndSet(null)
    }
}
