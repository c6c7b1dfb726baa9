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
//   allow | deny                             the user's answer to the permission dialog on show
//   press <text>                             the user presses the button of that text on the dialog on show
//   back                                     the user comes back from the screen the app started for a
//                                            result; Android hands MainActivity that result
//   tap <n>                                  the user taps the n-th notification that notifications prints
//   manufacturer <name>                      the phone's maker, as Build.MANUFACTURER reports it
//   hold                                     the carrier keeps its next screen back until answer
//   answer                                   the carrier shows the screen it kept back
//   network <mtn_gh|telecel_gh|at_gh> <JSON data>   builds that network's manager (com.drademex.app.networks)
//                                            on the app channel and dials its number with its handler
//   pick <n>                                 the user picks the n-th number of the phone number hint on show
// In any line, ${file:<path>} stands for the text of that file as a JSON string. The launcher prints
// every call the app makes back to Dart as "-> <channel> <method> <arguments>". A call that waits on
// the user (a dialog, a screen started for a result, a finished activity) does not hold the session:
// its answer prints when the app gives it. After each line the launcher prints each activity the app
// started ("opened <action> <data or component>") but the carrier's dials, each permission dialog,
// phone number hint and other dialog shown, each toast shown, each crash report Crashlytics
// recorded, and "activity finished" once the activity finished.
package com.drademex.host

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.drademex.app.networks.ATigoManager
import com.drademex.app.networks.MTNManager
import com.drademex.app.networks.VodaManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivaria.lib.libussd.USSDManager
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import kotlin.system.exitProcess

@RunWith(HostRunner::class)
@Config(sdk = [35])
class Start {
    @Test
    fun run() {
        val host = Host.launch()
        host.dart.onReceived = { println("-> ${it.channel} ${it.method} ${printable(it.arguments)}") }
        println("started ${host.activity.javaClass.name}")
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
                settle(host)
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
            "deny" -> if (words.size == 1) answerPermissions(host, false) else {
                app.denyPermissions(permission(words[1]))
                Sims.followPermissions(context)
            }
            "allow" -> answerPermissions(host, true)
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
            "notifications" -> context.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification }.forEach {
                println("posted ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            "fayalink-server" -> {
                val server = FayaLinkServer(words.getOrNull(1)?.toInt() ?: 0).also { fayaLink = it }
                val space = server.createSpace("Demo Space")
                names["baseUrl"] = server.baseUrl
                names["code"] = server.linkCode(space)
                println("FayaLink stand-in at ${server.baseUrl}, link code for space $space: ${names["code"]}")
            }
            "fayalink-transactions" -> fayaLink!!.transactions().forEach { transaction ->
                val category = fayaLink!!.categories(transaction.spaceId).firstOrNull { it.id == transaction.categoryId }
                println("${transaction.clientId} ${transaction.row} category: ${category?.name ?: "none"}")
            }
            "work" -> Work.runDue(context).forEach { println("ran ${it.tags.first().substringAfterLast('.')}: ${it.state}") }
            "press" -> {
                val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: error("no dialog on show")
                val buttons = views(dialog.window!!.decorView).filterIsInstance<Button>().filter { it.visibility == View.VISIBLE }
                (buttons.firstOrNull { it.text.toString().equals(rest, ignoreCase = true) }
                    ?: error("no button $rest, only ${buttons.map { it.text }}")).performClick()
            }
            "pick" -> {
                val hint = awaitingResult?.takeIf { it.intent.action == PlayServices.PICK_PHONE_NUMBER } ?: error("no phone number hint on show")
                awaitingResult = null
                val number = hint.intent.getStringArrayListExtra(PlayServices.EXTRA_NUMBERS)!![words[1].toInt() - 1]
                shadowOf(host.activity).receiveResult(hint.intent, Activity.RESULT_OK, PlayServices.picked(number))
            }
            "back" -> {
                val screen = awaitingResult ?: error("no screen the app started for a result")
                awaitingResult = null
                shadowOf(host.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
            }
            "tap" -> {
                val manager = context.getSystemService(NotificationManager::class.java)
                val posted = manager.activeNotifications[words[1].toInt() - 1]
                if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
                // MainActivity is singleTop and on top, so Android hands it the intent.
                host.controller.newIntent(shadowOf(posted.notification.contentIntent).savedIntent)
            }
            "manufacturer" -> ShadowBuild.setManufacturer(rest)
            "hold" -> carrier!!.hold()
            "answer" -> check(carrier!!.release()) { "the carrier kept no screen back" }
            "network" -> {
                val json = JSONObject(words[2])
                val data = json.keys().asSequence().associateWith { json.get(it) }
                val channel = MethodChannel(host.activity.flutterEngine!!.dartExecutor, DartSide.APP)
                val api = USSDManager.getApiInstance(host.activity)
                val manager = when (words[1]) {
                    "mtn_gh" -> MTNManager(channel, api, data)
                    "telecel_gh" -> VodaManager(channel, api, data)
                    "at_gh" -> ATigoManager(channel, api, data)
                    else -> error("no network ${words[1]}")
                }
                api.initiate(manager.dialNumber, 0, manager.handler)
            }
            else -> {
                require(words.size >= 2) { "expected <channel> <method> [<JSON arguments>]" }
                val arguments = words.getOrNull(2)?.let { JSONTokener(it).nextValue() }
                var answered = false
                host.dart.send(words[0], words[1], arguments) {
                    answered = true
                    println(answer(it))
                }
                val deadline = System.currentTimeMillis() + 20_000
                while (true) {
                    settle(host)
                    if (answered || waitsOnUser(host)) break
                    check(System.currentTimeMillis() < deadline) { "no answer to ${words[0]} ${words[1]}" }
                    Thread.sleep(5)
                }
            }
        }
    }

    /**
     * What the user sees after each line: each activity the app started (a dial goes to the carrier,
     * the permission dialog waits for allow or deny), each dialog and toast shown, the activity finishing.
     */
    private fun settle(host: Host) {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val started = shadowOf(host.activity).nextStartedActivityForResult ?: break
            if (started.requestCode >= 0) awaitingResult = started
            if (started.intent.action == PlayServices.PICK_PHONE_NUMBER) {
                println("phone number hint: ${started.intent.getStringArrayListExtra(PlayServices.EXTRA_NUMBERS)!!.joinToString()}")
            } else if (started.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) {
                if (carrier?.take(started.intent) != true) println("opened ${describe(started.intent)}")
            } else {
                val names = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                // Android answers at once when all are granted.
                if (names.all { host.activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) answerPermissions(host, true)
                else println("permission dialog: ${names.joinToString()}")
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== dialogShown }?.let { dialog ->
            dialogShown = dialog
            val texts = views(dialog.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }
            println("dialog: ${texts.joinToString(" | ") { it.text }}")
        }
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        toasts.drop(toastsShown).forEach { println("toast: ${ReflectionHelpers.getField<String>(shadowOf(it), "text")}") }
        toastsShown = toasts.size
        val reports = FirebaseCrashlytics.getInstance().reports
        reports.drop(reportsShown).forEach { report ->
            println("crash report: ${generateSequence(report) { it.cause }.joinToString(", caused by ") { it.message.toString() }}")
        }
        reportsShown = reports.size
        if (host.activity.isFinishing && !finished) println("activity finished")
        finished = host.activity.isFinishing
    }

    /** Whether the app waits on the user: a dialog or screen on show, or no activity left. */
    private fun waitsOnUser(host: Host): Boolean =
        host.activity.isFinishing || ShadowDialog.getLatestDialog()?.isShowing == true || awaitingResult != null

    /**
     * The user's answer to the permission dialog (Android's permission controller, started for a
     * result): the permissions become granted or stay denied and the activity gets the result.
     */
    private fun answerPermissions(host: Host, allowed: Boolean) {
        val dialog = awaitingResult?.takeIf { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            ?: error("no permission dialog on show")
        awaitingResult = null
        val names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        Sims.followPermissions(RuntimeEnvironment.getApplication())
        val results = IntArray(names.size) { if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        shadowOf(host.activity).receiveResult(dialog.intent, Activity.RESULT_OK, data)
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** An intent's action and its data or component; a chooser's is the intent it offers. */
    private fun describe(intent: Intent): String = listOfNotNull(intent.action, intent.data ?: intent.component?.flattenToShortString()
        ?: intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { offered ->
            "[${describe(offered)} ${offered.extras?.let { extras -> extras.keySet().sorted().joinToString { "$it=${printable(extras.get(it))}" } }}]"
        }).joinToString(" ")

    /** The carrier stand-in, once a line set its menu. */
    private var carrier: Carrier? = null

    /** The screen the app started for a result, until the user comes back from it. */
    private var awaitingResult: ShadowActivity.IntentForResult? = null

    private var toastsShown = 0

    private var reportsShown = FirebaseCrashlytics.getInstance().reports.size

    private var dialogShown: Dialog? = null

    private var finished = false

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
