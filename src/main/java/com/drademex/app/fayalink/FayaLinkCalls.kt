/*
 * Turns calls named by a string, with loosely typed map arguments, into typed calls on FayaLink,
 * and sends structured results back as JSON text. handle picks a branch by name. Small readers
 * cast single arguments, while payments and linkAccounts decode JSON-encoded lists through the
 * serializable PaymentArg and AccountArg shapes. parsing wraps decoding so that an
 * IllegalArgumentException or DateTimeException becomes one "bad <method> arguments" error. Unit
 * results are turned into null, and an unknown name throws NotImplementedError.
 */
package com.drademex.app.fayalink

import java.time.DateTimeException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Named calls with map arguments, dispatched onto [FayaLink].
 *
 *  Every argument is read and checked here; a malformed one is
 *  reported as an [IllegalArgumentException] naming the method.
 *  Calls with nothing to return answer null, structured answers
 *  go back as JSON text. */
class FayaLinkCalls(private val fayaLink: FayaLink) {

  companion object {
    /**
     * Fields in incoming rows or accounts that these classes do not declare are skipped, so extra
     * keys do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
  }

  fun handle(method: String, args: Map<String, Any?>): Any? {
    // Single-row calls wrap the row text in brackets so payments decodes a one-element list and
    // single() takes it; for example, the row {"type":"t","occurredAt":"…"} becomes [{…}].
    // leaveSpace answers true only for LeaveOutcome.Left, and a missing categoryId is passed on as
    // null.
    val result: Any? = when (method) {
      "status" -> {
        // updateReceiver runs before status is read, so the status reflects the refreshed
        // receiver.
        fayaLink.updateReceiver()
        fayaLink.status()
      }
      "checkIn" -> fayaLink.checkIn()
      "link" -> {
        val outcome = fayaLink.link(string(args, "code"), string(args, "baseUrl"))
        linkAnswer(outcome)
      }
      "linkAccounts" -> linkAccounts(method, args)
      "uploadNow" -> fayaLink.uploadSoon()
      "writeSnapshot" -> {
        // Inside parsing, even a missing "json" is reported as "bad writeSnapshot arguments"
        // rather than "json is missing". Failures thrown by writeSnapshot itself are rewritten the
        // same way.
        parsing(method) {
          fayaLink.writeSnapshot(string(args, "json"))
        }
      }
      "forgetSpace" -> fayaLink.forgetSpace(long_(args, "spaceId"))
      "setShareCategories" -> fayaLink.setShareCategories(long_(args, "spaceId"), boolean_(args, "share"))
      "leaveSpace" -> fayaLink.leaveSpace(long_(args, "spaceId"), string(args, "mode")) ==
          FayaLink.LeaveOutcome.Left
      "unlink" -> fayaLink.unlink(long_(args, "linkId"), string(args, "mode"))
      "setPaused" -> fayaLink.setPaused(long_(args, "linkId"), boolean_(args, "paused"))
      "choice" -> fayaLink.choice(string(args, "paymentKey"))
      "choose" -> fayaLink.choose(
        string(args, "accountKey"),
        string(args, "paymentKey"),
        (args["categoryId"] as Number?)?.toLong(),
        payments(method, "[${string(args, "row")}]").single(),
      )
      "remembered" -> fayaLink.remembered(
        string(args, "accountKey"),
        payments(method, "[${string(args, "row")}]").single(),
      )
      "clientIdFor" -> fayaLink.clientIdFor(
        string(args, "accountKey"),
        payments(method, "[${string(args, "row")}]").single(),
      )
      "paymentKey" -> fayaLink.paymentKey(
        string(args, "accountKey"),
        payments(method, "[${string(args, "row")}]").single(),
      )
      "categoriesOf" -> categoriesOf(method, args)
      "renameCategory" -> fayaLink.renameCategory(long_(args, "id"), string(args, "name"))
      "addCategory" -> fayaLink.addCategory(string(args, "name"), string(args, "direction"))
      "setCategoryArchived" -> fayaLink.setCategoryArchived(long_(args, "id"), boolean_(args, "archived"))
      "noteCategoryUsed" -> fayaLink.noteCategoryUsed(long_(args, "id"))
      "categories" -> fayaLink.categories()
      "rekeyAccount" -> fayaLink.rekeyAccount(string(args, "from"), string(args, "to"))
      "syncSoon" -> fayaLink.syncSoon()
      "enqueueHistory" -> fayaLink.enqueueHistory(
        long_(args, "linkId"),
        payments(method, string(args, "rows")),
        boolean_(args, "history"),
      )
      "markHistoryQueued" -> fayaLink.markHistoryQueued(long_(args, "linkId"), long_(args, "total").toInt())
      else -> throw NotImplementedError(method)
    }
    // Calls without a result answer null rather than Unit.
    return if (result is Unit) null else result
  }

  /** The link outcome as a JSON object: the space id, or an error
   *  with its message, or "offline". */
  private fun linkAnswer(outcome: FayaLink.LinkOutcome): String = buildJsonObject {
    // Offline yields {"error":"offline"}, and Refused yields both error and message.
    when (outcome) {
      is FayaLink.LinkOutcome.Linked -> put("spaceId", outcome.spaceId)
      is FayaLink.LinkOutcome.Refused -> {
        put("error", outcome.error)
        put("message", outcome.message)
      }
      FayaLink.LinkOutcome.Offline -> put("error", "offline")
    }
  }.toString()

  /** Links the given accounts and answers with one JSON object per
   *  account, each carrying the account's key. */
  private fun linkAccounts(method: String, args: Map<String, Any?>): String {
    // Because the accounts string is read inside parsing, its absence and any decoding failure
    // both surface as "bad linkAccounts arguments". number stays null when the entry omits it.
    val accounts = parsing(method) {
      json.decodeFromString(ListSerializer(AccountArg.serializer()), string(args, "accounts"))
    }.map { FayaLink.AccountToLink(it.key, it.providerId, it.maskedNumber, it.number) }
    // These arguments are read outside parsing, so a missing one is reported by its own key name.
    val outcomes = fayaLink.linkAccounts(
      long_(args, "spaceId"),
      accounts,
      string(args, "consentVersion"),
      string(args, "consentedAt"),
    )
    return buildJsonArray {
      outcomes.forEach { outcome ->
        addJsonObject {
          // The key comes first in every object so the caller can match results to accounts; for
          // example, {"key":"a","linkId":5} or {"key":"b","error":…,"message":…}.
          put("key", outcome.key)
          when (outcome) {
            is FayaLink.AccountOutcome.Linked -> put("linkId", outcome.linkId)
            is FayaLink.AccountOutcome.Failed -> {
              put("error", outcome.error)
              put("message", outcome.message)
            }
          }
        }
      }
    }.toString()
  }

  /** Pairs each account key with its row; the two lists must be the
   *  same length. */
  private fun categoriesOf(method: String, args: Map<String, Any?>): String {
    // A non-string entry in accountKeys keeps its own message, because this read is not wrapped in
    // parsing.
    val keys = strings(args, "accountKeys")
    val rows = payments(method, string(args, "rows"))
    parsing(method) {
      // With, say, 2 keys and 3 rows, this throws, and parsing turns the message into "bad
      // categoriesOf arguments".
      if (keys.size != rows.size) throw IllegalArgumentException("one account key per row")
    }
    return buildJsonArray {
      // zip pairs keys and rows by index, and each result is appended to the array in the order
      // FayaLink returns it.
      fayaLink.categoriesOf(keys.zip(rows)).forEach { add(it) }
    }.toString()
  }

  /** Decodes a JSON array of payment rows into [PaymentFields]. */
  private fun payments(method: String, rows: String): List<PaymentFields> = parsing(method) {
    // A bad occurredAt makes Times.parse throw, which parsing catches if it is a DateTimeException
    // or IllegalArgumentException.
    json.decodeFromString(ListSerializer(PaymentArg.serializer()), rows).map {
      PaymentFields(
        type = it.type,
        transactionId = it.transactionId,
        counterparty = it.counterparty,
        counterpartyNumber = it.counterpartyNumber,
        amount = it.amount,
        fee = it.fee,
        balance = it.balance,
        reference = it.reference,
        occurredAt = Times.parse(it.occurredAt),
        ruleCategory = it.ruleCategory,
        payeeCategory = it.payeeCategory,
        currency = it.currency,
        account = it.account,
        alert = it.alert,
      )
    }
  }

  /** Reports a failure while reading arguments as bad arguments of
   *  the named method. */
  private inline fun <T> parsing(method: String, read: () -> T): T = try {
    // Decoding errors from kotlinx.serialization are IllegalArgumentException subtypes, so they
    // land here too. The original message is dropped, and other exception types pass through
    // unchanged.
    read()
  } catch (_: IllegalArgumentException) {
    throw IllegalArgumentException("bad $method arguments")
  } catch (_: DateTimeException) {
    throw IllegalArgumentException("bad $method arguments")
  }

  /**
   * An absent key and an explicit null both throw "<key> is missing".
   */
  private fun string(args: Map<String, Any?>, key: String): String =
    args[key] as String? ?: throw IllegalArgumentException("$key is missing")

  private fun boolean_(args: Map<String, Any?>, key: String): Boolean =
    args[key] as Boolean? ?: throw IllegalArgumentException("$key is missing")

  private fun strings(args: Map<String, Any?>, key: String): List<String> {
    val list = args[key] as List<*>? ?: throw IllegalArgumentException("$key is missing")
    // A null element is also rejected as a non-string.
    return list.map { it as? String ?: throw IllegalArgumentException("$key holds a non-string") }
  }

  /**
   * Any Number is accepted and converted with toLong, so 3.9 becomes 3.
   */
  private fun long_(args: Map<String, Any?>, key: String): Long =
    (args[key] as Number? ?: throw IllegalArgumentException("$key is missing")).toLong()

  /**
   * Only type and occurredAt are required; every other field left out of a row decodes as null.
   */
  @Serializable
  private data class PaymentArg(
    val transactionId: String? = null,
    val type: String,
    val counterparty: String? = null,
    val counterpartyNumber: String? = null,
    val amount: String? = null,
    val fee: String? = null,
    val balance: String? = null,
    val reference: String? = null,
    val occurredAt: String,
    val ruleCategory: String? = null,
    val payeeCategory: String? = null,
    val currency: String? = null,
    val account: String? = null,
    val alert: String? = null,
  )

  /**
   * key, providerId and maskedNumber must be present, and number may be omitted.
   */
  @Serializable
  private data class AccountArg(
    val key: String,
    val providerId: String,
    val maskedNumber: String,
    val number: String? = null,
  )
}
