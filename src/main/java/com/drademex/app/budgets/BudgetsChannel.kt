/*
 * Registers the budgets MethodChannel and runs every incoming call on the Budgets background
 * executor through a handle function. The outcome (success, notImplemented or error) is then
 * posted back to the main looper. The Context constructor builds a new BudgetsCalls for each call,
 * wired to Budgets.get(context), a BudgetNotifier and the app's notification settings page.
 */
package com.drademex.app.budgets

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.drademex.app.crash.CrashReporter
import com.drademex.app.crash.reportingErrors
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Payment budgets, including the SMS catch-up. Channel name
 * `com.drademex.app/budgets`.
 */
class BudgetsChannel(messenger: BinaryMessenger, private val handle: (String, Map<String, Any?>) -> Any?) :
    MethodChannel.MethodCallHandler {

    /**
     * A new BudgetsCalls is created for every call; the captured context is used again each time.
     */
    constructor(context: Context, messenger: BinaryMessenger) : this(messenger, handle = { method, args ->
        BudgetsCalls(
            Budgets.get(context),
            openNotificationSettings = { openNotificationSettings(context) },
            notifier = BudgetNotifier(context),
        ).handle(method, args)
    })

    /**
     * Replies to result are posted through this Handler so they run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    init {
        // Registration happens at construction, with this handler wrapped by reportingErrors under
        // the tag "budgets".
        MethodChannel(messenger, NAME).setMethodCallHandler(reportingErrors("budgets", this))
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Null arguments become an empty map; non-map arguments fail this cast on the calling
        // thread, before any work is queued.
        @Suppress("UNCHECKED_CAST")
        val args = call.arguments as Map<String, Any?>? ?: emptyMap()

        // Calls run on the budgets background executor, never on the
        // platform-channel thread; the outcome is posted back to the main thread.
        Budgets.background.execute {
            // The reply is captured in a Runnable here and only sent once it is posted.
            val outcome: Runnable = try {
                handle(call.method, args).let { returned ->
                    Runnable { result.success(returned) }
                }
            } catch (_: NotImplementedError) {
                Runnable { result.notImplemented() }
            } catch (e: Throwable) {
                // Failures are recorded with the method name before the error reply is posted.
                CrashReporter.record(e, "Budgets ${call.method}")
                Runnable { sendError(result, e) }
            }
            main.post(outcome)
        }
    }

    private fun sendError(result: MethodChannel.Result, e: Throwable) {
        // The Dart side sees code "budgets" and only the exception's simple class name, e.g.
        // "IllegalArgumentException", with no details.
        result.error("budgets", e.javaClass.simpleName, null)
    }

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
         */
        private fun openNotificationSettings(context: Context) {
            // Straight to this app's notification settings page.
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }

        const val NAME = "com.drademex.app/budgets"
    }

}
