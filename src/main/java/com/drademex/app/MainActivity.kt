/*
 * Hosts the Flutter engine and bridges Dart to Android through several platform channels: the app
 * channel handled here, an SMS method channel with an incoming-SMS event stream, and the recorder,
 * FayaLink and budgets channels. App-channel calls are dispatched by name to settings screens,
 * permission checks, USSD log access and USSD flow execution. Permission and accessibility
 * requests keep their `Result` in `pendingChannelResult`, and the system callbacks answer it
 * later. USSD log reads and clears run on the application's log executor and post their replies
 * back to the UI thread. Budget ids carried by launch or new intents are opened once and then
 * removed from the intent.
 */
package com.drademex.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.core.app.ActivityCompat
import com.drademex.app.budgets.Budgets
import com.drademex.app.budgets.BudgetsChannel
import com.drademex.app.crash.CrashReporter
import com.drademex.app.crash.reportingErrors
import com.drademex.app.email.EmailDraft
import com.drademex.app.executor.FlowExecutor
import com.drademex.app.fayalink.FayaLinkChannel
import com.drademex.app.permissions.canAskPermission
import com.drademex.app.permissions.forgetAsked
import com.drademex.app.permissions.markAsked
import com.drademex.app.permissions.wasAsked
import com.drademex.app.phone.PhoneNumberHint
import com.drademex.app.recorder.RecorderChannel
import com.drademex.app.settings.SettingsScreens
import com.drademex.app.sms.SMSPlugin
import com.drademex.app.sms.SMSQuery
import com.drademex.app.sms.SMSType
import com.drademex.app.ussdlog.UssdLogFile
import com.drademex.app.ussdlog.ussdLogHeader
import com.drademex.app.utils.SMSHandler
import com.drademex.app.utils.SimCardsProvider
import com.mivaria.lib.libussd.USSDManager
import com.mivaria.lib.libussd.USSDService
import com.mivaria.lib.libussd.UssdLog
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService

/**
 * Acts as its own handler for the app channel; the SMS channel uses the separate handler objects
 * declared near the end of the class.
 */
class MainActivity: FlutterActivity(), MethodChannel.MethodCallHandler {
    /**
     * The Dart side must use this exact name, because a method channel only connects endpoints
     * that share the same name.
     */
    private val methodChannelName = "com.drademex.app.methodChannel"
    private lateinit var methodChannel: MethodChannel
    /**
     * Created with the activity, so `initiateFlow` and `cancelFlow` calls reach the same executor
     * for as long as this activity lives.
     */
    private val flowExecutor = FlowExecutor()
    /**
     * Set by `requestPermissions` and `openAccessibilitySettings` before the system is asked, and
     * read in `onRequestPermissionsResult` or `onActivityResult`. A newer request replaces the
     * older result.
     */
    private lateinit var pendingChannelResult: MethodChannel.Result
    /**
     * Holds the sink from `onListen` and is cleared by `onCancel` and by engine cleanup; while it
     * is null, incoming SMS events are dropped by the safe call.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val smsPlugin by lazy { SMSPlugin(applicationContext) }
    private var recorder: RecorderChannel? = null

    /// The on-disk USSD log and its worker thread, both owned by the application.
    private val ussdLog: UssdLogFile get() = (application as DradeMexApplication).ussdLog
    /**
     * Both are getters, so each access goes back to the application object, which must be
     * `DradeMexApplication` for the cast to succeed.
     */
    private val ussdLogThread: ExecutorService get() = (application as DradeMexApplication).ussdLogThread

    /**
     * These request codes route each system callback to the request that caused it.
     */
    private val PERMISSION_REQUEST_CODE = 24324248
    private val ACCESSIBILITY_REQUEST_CODE = 567890
    private val PHONE_NUMBER_HINT_REQUEST_CODE = 4711
    /**
     * Lazy, so the helper is built on first use with a fully constructed activity.
     */
    private val phoneNumberHint by lazy { PhoneNumberHint(this, PHONE_NUMBER_HINT_REQUEST_CODE) }
    private val LOGTAG = MainActivity::class.java.name

    /// Which permissions we've already put in front of the user.
    private val askedPermissionsPrefs by lazy { getSharedPreferences("asked_permissions", MODE_PRIVATE) }

    /**
     * From Android R onward, SIM card access also asks for READ_PHONE_NUMBERS; on older versions
     * only READ_PHONE_STATE is requested.
     */
    private val simCardPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
    } else {
        arrayOf(Manifest.permission.READ_PHONE_STATE)
    }
    /**
     * For example, on Android R this yields CALL_PHONE, READ_PHONE_STATE and READ_PHONE_NUMBERS.
     */
    private val phonePermissions = arrayOf(Manifest.permission.CALL_PHONE) + simCardPermissions



    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The handler is wrapped by `reportingErrors` under the tag "app"; the SMS handler gets
        // its own tag.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
        methodChannel.setMethodCallHandler(reportingErrors("app", this))
        SMSHandler(flutterEngine.dartExecutor.binaryMessenger).apply {
            registerMethodCallHandler(reportingErrors("sms", smsMethodHandler))
            registerEventChannelHandler(smsEventHandler)
        }
        // Only the recorder channel is kept in a field; the FayaLink and budgets channels are
        // created and not stored here.
        recorder = RecorderChannel(this, flutterEngine.dartExecutor.binaryMessenger)

        FayaLinkChannel(applicationContext, flutterEngine.dartExecutor.binaryMessenger)

        BudgetsChannel(applicationContext, flutterEngine.dartExecutor.binaryMessenger)

        // The launch intent may ask for a budget to be opened.
        takeBudgetId(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeBudgetId(intent)
    }

    /// Opens the budget requested by the intent, and clears the request so it opens only once.
    /// Intents relaunched from recents are ignored, since they replay an old request.
    private fun takeBudgetId(intent: Intent?) {
        // Infix `and` binds tighter than `!=`, so this tests the history flag bit. An intent with
        // that bit set is skipped, and so are its extras.
        if (intent == null || intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        // A missing extra reads as 0; zero and negative ids are removed but never opened.
        val budgetId = intent.getLongExtra("budgetId", 0L)
        intent.removeExtra("budgetId")
        if (budgetId > 0) Budgets.open(budgetId)
    }

    override fun cleanUpFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        // Stops SMS delivery and drops the sink so that no events go to an engine that is being
        // torn down.
        smsPlugin.smsReceiver.stopListening()
        eventSink = null
        super.cleanUpFlutterEngine(flutterEngine)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The phone number hint helper gets first chance at every result; when it reports the
        // result as its own, processing stops here.
        if (phoneNumberHint.onActivityResult(requestCode, resultCode, data)) return

        if (requestCode == ACCESSIBILITY_REQUEST_CODE) {
            // The answer is re-read from system settings and `resultCode` is not used.
            pendingChannelResult.success(isAccessibilityEnabled())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Reports true only when no entry in `grantResults` is PERMISSION_DENIED.
            val hasAnyPermissionDenied = grantResults.any { it == PackageManager.PERMISSION_DENIED }
            pendingChannelResult.success(!hasAnyPermissionDenied)
        }
    }

    /// Starts an activity, returning false when no activity can handle the intent.
    private fun start(intent: Intent): Boolean {
        return try {
            startActivity(intent)
            true
        } catch (error: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Most branches answer `result` right away. `requestPermission` and the phone hint calls
     * answer later from activity callbacks, and the log calls answer after their background work.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        when(call.method) {
            "shutdownApp" -> finish()
            "isIgnoringBatteryOptimizations" -> {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                // True when this package is exempt from battery optimizations.
                val isIgnoring = powerManager.isIgnoringBatteryOptimizations(packageName)
                result.success(isIgnoring)
            }
            "batteryScreen" -> result.success(SettingsScreens.batteryScreen(this, packageName).wire)
            "openBatterySettings" -> {
                SettingsScreens.openBattery(this, packageName)

                result.success(null)
            }
            "manufacturer" -> result.success(Build.MANUFACTURER)
            "isTranssion" -> result.success(SettingsScreens.isTranssion(Build.MANUFACTURER))
            "openAutoStartSettings" -> result.success(SettingsScreens.openAutoStart(this, Build.MANUFACTURER))
            "openAppInfo" -> {
                SettingsScreens.openAppInfo(this, packageName)
                result.success(null)
            }
            "launchUrl" -> {
                val uri = Uri.parse(call.argument<String>("href"))
                // Replies false when no installed activity handles the URI.
                result.success(start(Intent(Intent.ACTION_VIEW, uri)))
            }
            "launchEmail" -> {
                // `email` and `subject` are required, so a missing one throws here. `body` falls
                // back to an empty string.
                val to = call.argument<String>("email")!!
                val subject = call.argument<String>("subject")!!
                val body = call.argument<String>("body") ?: ""
                // Wrapping the draft in a chooser lets the user pick the mail app; `start` still
                // reports false if nothing can handle it.
                val chooser = Intent.createChooser(EmailDraft(to, subject, body).intent(), "Send email")
                result.success(start(chooser))
            }
            "requestPermission" -> requestPermissions(result, call.argument<String>("permission")!!)
            "canAskPermission" -> result.success(canAskPermission(
                androidPermissionsFor(call.argument<String>("permission")!!),
                { ActivityCompat.shouldShowRequestPermissionRationale(this, it) },
                { wasAsked(askedPermissionsPrefs, it) },
            ))
            "phoneNumberHintAvailable" -> phoneNumberHint.available(result)
            "phoneNumberHint" -> phoneNumberHint.request(result)
            "hasPermission" -> result.success(hasPermissions(call.argument<String>("permission")!!))
            "openAccessibilitySettings" -> {
                SettingsScreens.openAccessibility(this, ComponentName(this, USSDService::class.java))
                result.success(null)
            }
            "accessibilityStatus" -> result.success(USSDManager.accessibilityStatus(this))
            "ussdLogRead" -> {
                // The file is read on the log executor, and the reply is posted back to the UI
                // thread because Flutter channel replies must be sent on the main thread.
                ussdLogThread.execute {
                    val lines = ussdLog.lines()
                    runOnUiThread {
                        result.success(hashMapOf("header" to ussdLogHeader(this), "lines" to lines))
                    }
                }
            }
            "ussdLogClear" -> {
                // Runs on the same executor as the reads, and its completion is likewise answered
                // on the UI thread.
                ussdLogThread.execute {
                    ussdLog.clear()
                    runOnUiThread {
                        result.success(null)
                    }
                }
            }
            "ussdLogAdd" -> {
                // `line` is required; the text goes to `UssdLog.i` unchanged.
                UssdLog.i(call.argument<String>("line")!!)
                result.success(null)
            }
            "ussdLogWindows" -> {
                USSDService.logWindows(call.argument<String>("reason")!!)
                result.success(null)
            }
            "cancelFlow" -> result.success(flowExecutor.cancel())
            "toast" -> {
                val message = call.argument<CharSequence>("message")
                // Uses the application context, so the toast does not hold a reference to this
                // activity.
                Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()

                result.success(true)
            }
            "initiateFlow" -> {
                try {
                    // The cast checks only that the arguments are a Map, not the key and value
                    // types. Null or non-map arguments throw, and the catch below turns that into
                    // an error reply.
                    @Suppress("UNCHECKED_CAST") // We know what's in there
                    val flow = call.arguments as Map<String, Any>
                    // The executor is given the app channel along with the USSD API instance.
                    result.success(flowExecutor.initiate(flow, USSDManager.getApiInstance(this), methodChannel))
                } catch (error: Exception) {
                    // A failure is recorded by the crash reporter, written to the USSD log, and
                    // returned to Dart as the error code "invalidFlow" with the exception message.
                    CrashReporter.record(error, "Starting a flow")
                    UssdLog.i("flow start failed error=${error.javaClass.simpleName} message=${error.message}")
                    result.error("invalidFlow", error.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun requestPermissions(result: MethodChannel.Result, permission: String) {
        // The result must be stored before any branch, because ACCESSIBILITY is answered later
        // through `onActivityResult`.
        pendingChannelResult = result
        if (permission == "ACCESSIBILITY") return openAccessibilitySettings(result)
        // Below Android 13 notifications need no runtime permission.
        if (permission == "NOTIFICATIONS" && Build.VERSION.SDK_INT < 33) return result.success(true)
        val androidPermissions = androidPermissionsFor(permission)
        // Permissions are marked as asked before the dialog appears, so a later `canAskPermission`
        // can tell a permanently denied permission from one that was never requested.
        markAsked(askedPermissionsPrefs, androidPermissions)
        // The grant outcome arrives in `onRequestPermissionsResult` under PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, androidPermissions, PERMISSION_REQUEST_CODE)
    }

    /**
     * Maps the permission names used by Dart to Android permission arrays. Unknown names, and
     * NOTIFICATIONS below API 33, map to an empty array.
     */
    private fun androidPermissionsFor(permission: String) = when (permission) {
        "GET_SIM_CARDS" -> simCardPermissions
        "INVOKE_USSD" -> arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        "SMS" -> arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS)
        "CONTACTS" -> arrayOf(Manifest.permission.READ_CONTACTS)
        "NOTIFICATIONS" ->
            if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
        "PHONE" -> phonePermissions
        else -> emptyArray()
    }

    private fun hasPermissions(permission: String): Boolean {
        // Accessibility is not a runtime permission, so it is checked separately.
        if (permission == "ACCESSIBILITY") return isAccessibilityEnabled()
        // This check has to come before the empty-array check below; otherwise NOTIFICATIONS below
        // API 33 would map to an empty array and report false.
        if (permission == "NOTIFICATIONS" && Build.VERSION.SDK_INT < 33) return true
        val permissions = androidPermissionsFor(permission)

        // An empty array means the name is unknown, which counts as not granted.
        if (permissions.isEmpty()) return false

        val hasPermissions = checkPermissions(permissions)
        // Once granted, the permissions no longer count as asked.
        if (hasPermissions) forgetAsked(askedPermissionsPrefs, permissions)

        return hasPermissions
    }

    private fun checkPermissions(permissions: Array<String>): Boolean {
        // Every permission in the group must be granted. For example, SMS with READ_SMS granted
        // but RECEIVE_SMS denied returns false.
        return permissions.all { ActivityCompat.checkSelfPermission(applicationContext, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Passes three checks in order: the global ACCESSIBILITY_ENABLED flag must be 1, the
     * colon-separated enabled-services list must contain "package/service class" (compared
     * ignoring case), and then `USSDManager` gives the final answer.
     */
    private fun isAccessibilityEnabled(): Boolean {
        val serviceName = "$packageName/${USSDService::class.java.name}"
        // Stays 0 when the setting is missing, which makes the method return false.
        var accessibilityEnabled = 0
        try {
            accessibilityEnabled = Settings.Secure.getInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
            Log.d(LOGTAG, "ACCESSIBILITY: $accessibilityEnabled")
        } catch (e: Settings.SettingNotFoundException) {
            Log.d(LOGTAG, "Error finding setting, default accessibility to not found: " + e.message)
        }
        val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')

        if (accessibilityEnabled == 1) {
            Log.d(LOGTAG, "***ACCESSIBILIY IS ENABLED***: ")
            val settingValue = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            Log.d(LOGTAG, "Setting: $settingValue")
            mStringColonSplitter.setString(settingValue)
            while (mStringColonSplitter.hasNext()) {
                val accessibilityService = mStringColonSplitter.next()
                Log.d(LOGTAG, "Setting - NEXT: $accessibilityService ------------ our --- $serviceName")
                // For example, a setting of "a/b:pkg/Svc" is split into "a/b" and "pkg/Svc", and
                // each part is compared with `serviceName`.
                if (accessibilityService.equals(serviceName, ignoreCase = true))
                {
                    Log.d(LOGTAG, "We've found the correct setting - accessibility is switched on!")
                    return USSDManager.isAccessiblityServicesEnabled(this)
                }
            }
        }
        return false
    }

    private fun openAccessibilitySettings(result: MethodChannel.Result) {
        pendingChannelResult = result
        // Uses ACCESSIBILITY_REQUEST_CODE so that returning from settings is routed to
        // `onActivityResult`, which then answers the stored result.
        USSDManager.openAccessibilitySettings(this, ACCESSIBILITY_REQUEST_CODE,
            "Enable Accessibility Service",
            "You need to enable the accessibility service for DradeMex to work properly")
    }

    /**
     * SIM card requests are handed to `SimCardsProvider` together with `result`, so the provider
     * sends the reply itself; the SMS queries go through `getSMS`.
     */
    private val smsMethodHandler = MethodChannel.MethodCallHandler { call, result ->
        when (call.method) {
            "getSIMCards" -> SimCardsProvider.getInstance(applicationContext).getSimCards(result)
            "getSent" -> getSMS(SMSType.Sent, call, result)
            "getDraft" -> getSMS(SMSType.Draft, call, result)
            "getInbox" -> getSMS(SMSType.Inbox, call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * `onListen` stores the sink and starts the receiver. Each received message is posted to the
     * UI thread before it is sent to Dart.
     */
    private val smsEventHandler = object: EventChannel.StreamHandler  {
        override fun onListen(args: Any?, eventSink: EventChannel.EventSink?) {
            this@MainActivity.eventSink = eventSink

            smsPlugin.smsReceiver.startListening { data ->
                runOnUiThread {
                    // The field is read at delivery time rather than captured, so events still
                    // queued after `onCancel` find a null sink and are dropped.
                    this@MainActivity.eventSink?.success(JSONObject(data))
                }
            }
        }

        override fun onCancel(args: Any?) {
            smsPlugin.smsReceiver.stopListening()
            this@MainActivity.eventSink = null
        }
    }

    /**
     * Builds the query only from the arguments that are present. Numeric arguments go through
     * `Number.toInt()`, so a value works whether it arrives as an Integer or a Long.
     */
    private fun getSMS(smsType: SMSType, call: MethodCall, result: MethodChannel.Result) {
        val queryBuilder = SMSQuery.Builder()
            .smsType(smsType)


        // Handle From
        if(call.hasArgument("start")) {
            val start = call.argument<Number>("start")!!
            queryBuilder.setStart(start.toInt())
        }

        // Handle count
        if(call.hasArgument("count")) {
            val count = call.argument<Number>("count")!!
            queryBuilder.count(count.toInt())
        }

        if (call.hasArgument("thread_id")) {
            val threadId = call.argument<Number>("thread_id")!!
            queryBuilder.setThreadId(threadId.toInt())
        }

        if (call.hasArgument("address")) {
            val address = call.argument<String>("address")!!
            queryBuilder.setAddress(address)
        }

        // A missing `addresses` argument skips this step; when present, each entry is copied as a
        // string into the list.
        call.argument<JSONArray>("addresses")?.let {
            val addresses = mutableListOf<String>()
            for (i in 0..<it.length()) {
                addresses.add(it.getString(i))
            }
            queryBuilder.setAddresses(addresses)
        }

        // The query runs on the thread that delivered the call, and its rows are returned to Dart
        // wrapped in a JSONArray.
        val sms = smsPlugin.querySMS(queryBuilder.build())
        result.success(JSONArray(sms))
    }


}
