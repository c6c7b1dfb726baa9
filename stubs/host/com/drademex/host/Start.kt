// The start: Android (Robolectric) and Flutter (the stand-in) host the app, and this launcher acts
// as the Dart side. It reads lines from standard input:
//   <channel> <method> [<JSON arguments>]   a call; prints the answer
//   file <channel> <method> <key> <path>     a call whose one argument <key> is the text of a file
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
//   flow <flow.yaml> {"inputs", "vars", "simSlot"}      initiateFlow with that file as its flow
//   accessibility                            the user switches USSDService on; Android connects it
//   notifications                            prints the notifications posted and not yet dismissed
// and prints every call the app makes back to Dart as "-> <channel> <method> <arguments>".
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
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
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
            "flow" -> words[2].let {
                val arguments = JSONObject(it).put("flow", File(words[1]).readText())
                println(answer(host.dart.call(DartSide.APP, "initiateFlow", arguments)))
            }
            "file" -> rest.split(Regex("\\s+"), limit = 4).let { (channel, method, key, path) ->
                println(answer(host.dart.call(channel, method, mapOf(key to File(path).readText()))))
            }
            "notifications" -> shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                println("posted ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            else -> {
                require(words.size >= 2) { "expected <channel> <method> [<JSON arguments>]" }
                val arguments = words.getOrNull(2)?.let { JSONTokener(it).nextValue() }
                println(answer(host.dart.call(words[0], words[1], arguments)))
            }
        }
    }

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
