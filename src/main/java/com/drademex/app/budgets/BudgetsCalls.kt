/*
 * Carries out the budgets channel's commands by mapping a method name and its argument map onto
 * calls to Budgets, the Notifier or the settings callback. List-shaped results come back as JSON
 * text. The typed readers pull each argument out and check it. parsing turns a failed Budget
 * decode into one "bad <method> arguments" message. An unknown method throws NotImplementedError,
 * and a Unit result is mapped to null at the end so the caller can pass any result straight to
 * success.
 */
package com.drademex.app.budgets

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.util.NoSuchElementException

/**
 * The Budgets MethodChannel's commands, free of Flutter and Android.
 *
 * Returning [Unit] means "result.success()"; anything else is the value the
 * call resolves with.
 */
class BudgetsCalls(
    private val budgets: Budgets,
    private val openNotificationSettings: () -> Unit = {},
    /**
     * Posts a threshold alert. Defaults to doing nothing; production wires
     * [BudgetNotifier].
     */
    private val notifier: Notifier = Notifier { _, _, _, _, _, _, _ -> },
) {

    /** Turns a decoding failure into a "bad arguments" error naming [method]. */
    private fun <T> parsing(method: String, read: () -> T): T = try {
        // Any IllegalArgumentException or NoSuchElementException from read is rethrown under one
        // message, e.g. method "save" gives "bad save arguments". This includes string() reporting
        // a missing "json" key.
        read()
    } catch (e: IllegalArgumentException) {
        throw IllegalArgumentException("bad ${method} arguments")
    } catch (e: NoSuchElementException) {
        throw IllegalArgumentException("bad ${method} arguments")
    }

    // An absent or null key throws "key is missing"; a present value of another type fails the
    // cast with ClassCastException instead.
    private fun string(args: Map<String, Any?>, key: String): String =
        args[key] as String? ?: throw IllegalArgumentException("$key is missing")

    private fun boolean(args: Map<String, Any?>, key: String): Boolean =
        args[key] as Boolean? ?: throw IllegalArgumentException("$key is missing")

    // The whole argument must be a list, and every element must be a String; a null element also
    // throws, since the safe cast yields null.
    private fun strings(args: Map<String, Any?>, key: String): List<String> =
        (args[key] as List<*>?
            ?: throw IllegalArgumentException("$key is missing")).map {
            it as? String ?: throw IllegalArgumentException("$key holds a non-string")
        }

    // Accepts any Number, so an Integer sent over the channel widens to Long, while a Double is
    // truncated, e.g. 3.7 becomes 3.
    private fun long(args: Map<String, Any?>, key: String): Long =
        (args[key] as Number?
            ?: throw IllegalArgumentException("$key is missing")).toLong()

    // Arguments are read inside each branch, so a missing key fails only for the methods that need
    // it.
    fun handle(method: String, args: Map<String, Any?>): Any? = when (method) {

        "list" -> buildJsonArray {
            for (view in budgets.list()) {
                // Each row is the budget's own JSON plus its current period
                // and what has been spent in it.
                add(
                    JsonObject(
                        Json.parseToJsonElement(view.budget.toJson()).jsonObject + buildJsonObject {
                            // Map plus lets these three keys override any same-named key already
                            // in the budget's JSON.
                            put("periodStart", view.range.start.toString())
                            put("periodEnd", view.range.end.toString())
                            put("spent", view.spent)
                        },
                    ),
                )
            }
        }.toString()

        "payments" -> buildJsonArray {
            // Each payment becomes a flat object; direction is sent as its wire text, "in", "out"
            // or "neutral".
            for (payment in budgets.payments(long(args, "id"))) {
                addJsonObject {
                    put("clientId", payment.clientId)
                    put("accountKey", payment.accountKey)
                    put("direction", payment.direction.wire)
                    put("amount", payment.amount)
                    put("fee", payment.fee)
                    put("counterpartyNumber", payment.counterpartyNumber)
                    put("occurredAt", payment.occurredAt.toString())
                }
            }
        }.toString()

        "save" -> budgets.save(parsing(method) { Budget.fromJson(string(args, "json")) })

        "delete" -> budgets.delete(long(args, "id"))

        "totals" -> {
            // Duplicate account keys collapse in the set; from and to are epoch milliseconds.
            val totals = budgets.totals(
                accountKeys = strings(args, "accountKeys").toSet(),
                from = Instant.ofEpochMilli(long(args, "from")),
                to = Instant.ofEpochMilli(long(args, "to")),
            )
            buildJsonObject {
                // The reply is an object with keys "in" and "out", e.g. {"in":500,"out":120}.
                put("in", totals.moneyIn)
                put("out", totals.moneyOut)
            }.toString()
        }

        "deleteAccount" -> budgets.deleteAccount(string(args, "accountKey"))

        "rekeyAccount" -> budgets.rekeyAccount(
            from = string(args, "from"),
            to = string(args, "to"),
        )

        "notificationsAllowed" -> budgets.notificationsAllowed()

        "openNotificationSettings" -> openNotificationSettings()

        "setPrivacy" -> budgets.setPrivacy(boolean(args, "on"))

        "catchUp" -> budgets.catchUp()

        "postAlert" -> notifier.notify(
            budget = parsing(method) { Budget.fromJson(string(args, "json")) },
            threshold = long(args, "threshold").toInt(),
            spent = long(args, "spent"),
            range = PeriodRange(
                Instant.parse(string(args, "periodStart")),
                Instant.parse(string(args, "periodEnd")),
            ),
            now = Instant.now(),
            zone = ZoneId.systemDefault(),
            privacy = boolean(args, "privacy"),
        )

        "takeOpenedBudget" -> Budgets.takeOpened()

        "recordSms" -> budgets.onSms(
            address = string(args, "address"),
            body = string(args, "body"),
            receivedAt = Instant.ofEpochMilli(long(args, "sentAt")),
            subscriptionId = (args["subscriptionId"] as Number?)?.toInt(),
        )

        "people" -> buildJsonArray {
            // Each entry is a counterparty number paired with its count.
            for ((number, count) in budgets.people()) {
                addJsonObject {
                    put("number", number)
                    put("count", count)
                }
            }
        }.toString()

        else -> throw NotImplementedError(method)
    }.let { if (it is Unit) null else it }
}
