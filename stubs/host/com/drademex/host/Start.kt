// The start: Android (Robolectric) and Flutter (the stand-in) host the app, and this launcher acts
// as the Dart side. It reads lines from standard input:
//   <channel> <method> [<JSON arguments>]   a call; prints the answer
//   listen <channel>                         listens on an event channel; prints its events
//   grant <permission> | deny <permission>   the user's answer in the system settings
//   idle                                     lets the main thread run what is due
//   sms {"address", "body", "date"?, "box"?, "subId"?}   puts a message in the phone's SMS store
//                                            (box: inbox, sent or draft; date: epoch ms, now if left out)
//   receive {"from", "body", "time"?, "subId"?}          the phone receives an SMS
//   sims [{"slot", "subId", "carrier", "number"?}, ...]  the phone's SIM cards
//   carrier <menu.yaml>                      the carrier's USSD menu (see Carrier.kt); switches
//                                            USSDService on and connects it. From then on every
//                                            dial the app makes is answered after each line
//   accessibility                            the user switches USSDService on; Android connects it
//   notifications                            prints the notifications posted and not yet dismissed
//   fayalink-server [<port>]                 starts the FayaLink server stand-in on 127.0.0.1 with a
//                                            space; prints its base URL and a link code, which later
//                                            lines name as ${baseUrl} and ${code}
//   fayalink-transactions                    prints the transactions that server holds
//   work                                     runs the WorkManager work that is due (network up)
// In any line, ${file:<path>} stands for the text of that file as a JSON string. The launcher prints
// every call the app makes back to Dart as "-> <channel> <method> <arguments>".
package com.drademex.host

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.provider.Telephony
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Start {
    @Test
    fun run() {
        val host = Host.launch()
        host.dart.onReceived = { println("-> ${it.channel} ${it.method} ${printable(it.arguments)}") }
        println("started ${host.activity.javaClass.name}")
        var carrier: Carrier? = null
        val input = System.`in`.bufferedReader()
        while (true) {
            val read = input.readLine()?.trim() ?: break
            if (read.isEmpty() || read.startsWith("#")) continue
            println("> $read")
            try {
                val line = names.entries.fold(read) { text, (name, value) -> text.replace("\${$name}", value) }
                    .replace(Regex("""\$\{file:([^}]+)}""")) { JSONObject.quote(File(it.groupValues[1]).readText()) }
                if (line.startsWith("carrier ")) {
                    carrier = Carrier(CarrierMenu.parse(File(line.substringAfter(' ')).readText()), Accessibility.connectUssdService())
                } else {
                    command(host, line)
                }
                carrier?.serve()
            } catch (e: Exception) {
                println("failed: $e")
            }
        }
    }

    private fun command(host: Host, line: String) {
        val words = line.split(Regex("\\s+"), limit = 3)
        val context = RuntimeEnvironment.getApplication()
        val app = shadowOf(context)
        val rest = line.substringAfter(' ', "")
        when (words[0]) {
            "listen" -> println(answer(host.dart.listen(words[1])))
            "grant" -> {
                app.grantPermissions(permission(words[1]))
                Sims.followPermissions(context)
            }
            "deny" -> {
                app.denyPermissions(permission(words[1]))
                Sims.followPermissions(context)
            }
            "sms" -> JSONObject(rest).let {
                val box = boxes.getValue(it.optString("box", "inbox"))
                val subId = if (it.has("subId")) it.getInt("subId") else null
                println("stored ${SmsStore.put(it.getString("address"), it.getString("body"), it.optLong("date", now()), box, subId)}")
            }
            "receive" -> JSONObject(rest).let {
                val subId = if (it.has("subId")) it.getInt("subId") else null
                Radio.deliver(context, it.getString("from"), it.getString("body"), it.optLong("time", now()), subId)
            }
            "sims" -> JSONArray(rest).let { sims ->
                Sims.set(context, *Array(sims.length()) { index ->
                    val sim = sims.getJSONObject(index)
                    Sims.Sim(sim.getInt("slot"), sim.getInt("subId"), sim.optString("carrier"), number = sim.optString("number").ifEmpty { null })
                })
            }
            "accessibility" -> Accessibility.connectUssdService()
            "idle" -> shadowOf(Looper.getMainLooper()).idle()
            "notifications" -> shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                println("posted ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            "fayalink-server" -> {
                val server = FayaLinkServer(words.getOrNull(1)?.toInt() ?: 0).also { fayaLink = it }
                val space = server.createSpace("Demo Space")
                names["baseUrl"] = server.baseUrl
                names["code"] = server.linkCode(space)
                println("FayaLink stand-in at ${server.baseUrl}, link code for space $space: ${names["code"]}")
            }
            "fayalink-transactions" -> fayaLink!!.transactions().forEach { println("${it.clientId} ${it.row}") }
            "work" -> Work.runDue(context).forEach { println("ran ${it.tags.first().substringAfterLast('.')}: ${it.state}") }
            else -> {
                require(words.size >= 2) { "expected <channel> <method> [<JSON arguments>]" }
                val arguments = words.getOrNull(2)?.let { JSONTokener(it).nextValue() }
                println(answer(host.dart.call(words[0], words[1], arguments)))
            }
        }
    }

    /** What a line's ${name} stands for. */
    private val names = HashMap<String, String>()

    /** The FayaLink server stand-in, once a line started it. */
    private var fayaLink: FayaLinkServer? = null

    private val boxes = mapOf(
        "inbox" to Telephony.Sms.MESSAGE_TYPE_INBOX,
        "sent" to Telephony.Sms.MESSAGE_TYPE_SENT,
        "draft" to Telephony.Sms.MESSAGE_TYPE_DRAFT,
    )

    private fun now() = System.currentTimeMillis()

    private fun permission(name: String) = if ('.' in name) name else "android.permission.$name"

    companion object {
        fun printable(value: Any?): String = JSONObject.wrap(value)?.toString() ?: "null"

        fun answer(answer: Answer): String = when (answer) {
            is Answer.Success -> "<- ${printable(answer.value)}"
            is Answer.Error -> "<- error ${answer.code}: ${answer.message}"
            Answer.NotImplemented -> "<- not implemented"
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
