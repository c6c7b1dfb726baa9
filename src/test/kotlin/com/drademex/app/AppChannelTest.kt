/*
 * Drives the app method channel the way Dart calls it, through the test host, with Robolectric
 * shadows standing in for the phone's permission dialogs, settings screens, package manager and
 * toasts. Each test gets a freshly launched host activity. `value` sends a call and takes its
 * immediate answer. `send` returns a list that fills only when an answer that waits for the user
 * arrives, so a test can assert it empty, act as the user, and then assert it filled.
 * `answerDialog` records grants or denials in the shadow application and then feeds the activity
 * the result Intent the system permission dialog would return.
 */
package com.drademex.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.drademex.app.crash.CrashReporter
import com.drademex.host.Accessibility
import com.drademex.host.Answer
import com.drademex.host.DartSide
import com.drademex.host.Host
import com.drademex.host.HostRunner
import com.drademex.host.PlayServices
import com.drademex.host.Sims
import com.mivaria.lib.libussd.USSDService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference

/** Jobs 2-6, 8 and 22: MainActivity's app channel as Dart calls it, with Robolectric as the phone. */
@RunWith(HostRunner::class)
class AppChannelTest {
    /**
     * Shadow of the application. Grants and denials made here are what the app's later permission
     * checks see.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * JUnit makes one instance per test method, so each test launches its own host.
     */
    private val host = Host.launch()
    /**
     * Shadow of the launched activity, which records permission requests and started activities
     * and accepts results fed back to it.
     */
    private val activity = shadowOf(host.activity)

    /**
     * The crash reporter's sink is static, so it is cleared after every test, including tests that
     * never set it.
     */
    @After
    fun tearDown() {
        CrashReporter.sink = null
    }

    /**
     * For methods that answer without waiting for the user; `send` below covers those that wait.
     */
    private fun value(method: String, arguments: Any? = null) = host.dart.value(DartSide.APP, method, arguments)

    /**
     * Permission methods take a group name under the key "permission", and the app maps it to
     * Android permissions (SMS to READ_SMS and RECEIVE_SMS, as the first test checks).
     */
    private fun permission(method: String, name: String) = value(method, mapOf("permission" to name))

    /** Calls [method] whose answer waits for the user; the list gets the answer once given. */
    private fun send(method: String, arguments: Any?): List<Any?> {
        // The call is encoded with the standard codec that the channel decodes with, and is then
        // sent as if it came from Dart.
        val codec = StandardMethodCodec.INSTANCE
        val answers = mutableListOf<Any?>()
        // The reply callback runs only once the handler answers, so the returned list stays empty
        // while the answer waits for the user.
        host.activity.flutterEngine!!.dartExecutor.sendFromDart(DartSide.APP, codec.encodeMethodCall(MethodCall(method, arguments))) {
            // decodeEnvelope returns the success value and throws on an error envelope, so an
            // error answer fails the test at this point.
            answers += codec.decodeEnvelope(it!!)
        }
        return answers
    }

    /** The user answers the system's permission dialog, which hands its result to the activity. */
    private fun answerDialog(vararg granted: Boolean) {
        // Only the latest request is answered, so callers use this right after the request they
        // mean to answer.
        val request = activity.lastRequestedPermission
        val names = request.requestedPermissions
        // Each requested name is paired with the flag at the same position and applied to the
        // shadow app first, so a later hasPermission agrees with the dialog; zip drops any
        // unpaired names or flags.
        names.zip(granted.toList()).forEach { (name, yes) -> if (yes) app.grantPermissions(name) else app.denyPermissions(name) }
        // Result codes follow PackageManager: 0 is granted and -1 is denied, one per name.
        val data = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted.map { if (it) 0 else -1 }.toIntArray())
        // The request-permissions key makes the activity route this as a permission result rather
        // than as an ordinary activity result.
        activity.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    @Test
    fun `permissions are asked through the system dialog`() {
        // Before any request, the group can be asked for and is not held.
        assertEquals(true, permission("canAskPermission", "SMS"))
        assertEquals(false, permission("hasPermission", "SMS"))
        // The answer waits for the dialog, so the list is still empty two lines below.
        val sms = send("requestPermission", mapOf("permission" to "SMS"))
        assertArrayEquals(arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS), activity.lastRequestedPermission.requestedPermissions)
        assertEquals(emptyList<Any?>(), sms)
        // Granting both members completes the pending call with true.
        answerDialog(true, true)
        assertEquals(listOf(true), sms)
        assertEquals(true, permission("hasPermission", "SMS"))

        // One of the two refused refuses the group; asked and refused without a rationale, it is not asked again.
        val ussd = send("requestPermission", mapOf("permission" to "INVOKE_USSD"))
        answerDialog(true, false)
        assertEquals(listOf(false), ussd)
        assertEquals(false, permission("canAskPermission", "INVOKE_USSD"))
        // Once a rationale is due for READ_PHONE_STATE, INVOKE_USSD can be asked again, so
        // READ_PHONE_STATE is one of that group's members.
        shadowOf(host.activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        assertEquals(true, permission("canAskPermission", "INVOKE_USSD"))

        // A group never requested in this test reports as not held.
        assertEquals(false, permission("hasPermission", "CAMERA"))
    }

    @Test
    fun `accessibility is asked through a dialog and the settings, and its status follows the service`() {
        // A service connected by an earlier test in this process is gone.
        USSDService::class.java.getDeclaredField("bound").apply { isAccessible = true }.set(null, WeakReference<USSDService>(null))
        val resolver = host.activity.contentResolver
        // With no service listed in the secure settings, the status is disabled.
        assertEquals("disabled", value("accessibilityStatus"))

        // ACCESSIBILITY is not asked through the permission dialog: the request shows an
        // AlertDialog whose positive button leads on to the system settings.
        val asked = send("requestPermission", mapOf("permission" to "ACCESSIBILITY"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the click posted to the main looper before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The settings screen is started for a result, so the return is seen through the activity
        // result path.
        val settings = activity.nextStartedActivityForResult
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.action)
        // Another service on is not ours.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.google.android.marvin.talkback/.TalkBackService")
        // hasPermission looks for this app's own service in the enabled list; the global enabled
        // flag alone is not enough.
        assertEquals(false, permission("hasPermission", "ACCESSIBILITY"))
        // The user switches the service on; Android has not yet connected it.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.drademex.app/${USSDService::class.java.name}")
        // Listed as enabled but not yet bound gives the middle of the three statuses.
        assertEquals("enabledNotConnected", value("accessibilityStatus"))
        // Stands in for Android binding the service, after which the status reads ready.
        Accessibility.connectUssdService()
        // The settings screen gives no result; the answer is read on return (not taken by the phone number hint).
        activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // The pending request is completed on return even with RESULT_CANCELED, because the
        // current state is read at that point.
        assertEquals(listOf(true), asked)
        assertEquals("ready", value("accessibilityStatus"))
        assertEquals(true, permission("hasPermission", "ACCESSIBILITY"))
    }

    @Test
    fun `battery and auto-start screens`() {
        // With no activity handling the battery optimisation list, the app names its app details
        // screen instead.
        assertEquals("appDetails", value("batteryScreen"))
        val list = ComponentName("com.android.settings", "com.android.settings.BatteryOptimization")
        // Implicit intents resolve only to activities whose filter has the default category, so
        // the fake settings activity declares it.
        shadowOf(host.activity.packageManager).apply {
            addActivityIfNotPresent(list)
            addIntentFilterForActivity(list, IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        assertEquals("optimizationList", value("batteryScreen"))
        // openBatterySettings starts the screen that batteryScreen now names.
        value("openBatterySettings")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, activity.nextStartedActivity.action)

        // The manufacturer string is matched even in capitals and with extra words after the name.
        ShadowBuild.setManufacturer("TECNO MOBILE LIMITED")
        assertEquals(true, value("isTranssion"))
        ShadowBuild.setManufacturer("samsung")
        assertEquals(false, value("isTranssion"))
        // On a manufacturer that does not match, opening the auto-start settings answers false and
        // starts no activity.
        assertEquals(false, value("openAutoStartSettings"))
        assertNull(activity.nextStartedActivity)
    }

    @Test
    fun `links, mail and toasts`() {
        // The href is opened with a plain ACTION_VIEW; comparing toUri(0) strings checks action,
        // data and extras together.
        assertEquals(true, value("launchUrl", mapOf("href" to "https://drademex.com/help")))
        assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse("https://drademex.com/help")).toUri(0), activity.nextStartedActivity.toUri(0))

        // Mail goes out as an ACTION_SEND inside a chooser, with a mailto: selector that limits
        // resolution to apps handling mailto:.
        assertEquals(true, value("launchEmail", mapOf("email" to "help@drademex.com", "subject" to "Budgets", "body" to "Hello")))
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("help@drademex.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(listOf("Budgets", "Hello"), listOf(Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT).map(mail::getStringExtra))
        assertEquals("mailto:", mail.selector!!.dataString)

        // The toast call answers true, and the shown toast carries the message text.
        assertEquals(true, value("toast", mapOf("message" to "Budget saved")))
        assertEquals("Budget saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `the phone number hint answers the number picked, or null when the user backs out`() {
        // Two SIMs, each with a number, in slot order; the picker offers the numbers in that same
        // order.
        Sims.set(RuntimeEnvironment.getApplication(), Sims.Sim(0, 1, "MTN", number = "+233241234567"), Sims.Sim(1, 2, "Telecel", number = "+233201234567"))
        assertEquals(true, value("phoneNumberHintAvailable"))
        // Idles the looper so the picker gets started, checks that the call is still unanswered,
        // and returns the picker intent to answer.
        fun pickerFor(answers: List<Any?>): Intent {
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(emptyList<Any?>(), answers)
            return activity.nextStartedActivityForResult.intent
        }

        val picked = send("phoneNumberHint", null)
        val picker = pickerFor(picked)
        assertEquals(listOf("+233241234567", "+233201234567"), picker.getStringArrayListExtra(PlayServices.EXTRA_NUMBERS))
        // Picking the second number answers the pending call with that number.
        activity.receiveResult(picker, Activity.RESULT_OK, PlayServices.picked("+233201234567"))
        assertEquals(listOf("+233201234567"), picked)

        val left = send("phoneNumberHint", null)
        // Backing out sends RESULT_CANCELED with no data, which answers null rather than an error.
        activity.receiveResult(pickerFor(left), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), left)
    }

    @Test
    fun `a handler that throws is reported without its message`() {
        val reports = mutableListOf<Throwable>()
        // A collecting sink that keeps each report in memory, so the test can inspect what would
        // be sent.
        CrashReporter.sink = object : CrashReporter.Sink {
            override val collecting = true
            override fun send(report: Throwable) {
                reports += report
            }
        }
        // A number where a permission name belongs makes the handler throw a ClassCastException.
        // Dart gets an error whose message mentions Integer.
        val answer = host.dart.call(DartSide.APP, "hasPermission", mapOf("permission" to 7)) as Answer.Error
        assertTrue(answer.message!!, "Integer" in answer.message!!)
        // The report carries only the channel, the method and the exception's class name, and it
        // has no cause, so the original message goes to Dart but not into the report.
        assertEquals("app channel: hasPermission: java.lang.ClassCastException", reports.single().message)
        assertNull(reports.single().cause)
    }
}
