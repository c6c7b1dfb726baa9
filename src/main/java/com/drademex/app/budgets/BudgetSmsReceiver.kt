/*
 * Receives the SMS broadcast and passes the message to Budgets.onSms on a background thread.
 * goAsync keeps the broadcast alive until finish is called in the finally block. The multipart
 * message is joined into one body, and its sender, time and SIM subscription are taken from the
 * intent.
 */
package com.drademex.app.budgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.drademex.app.crash.CrashReporter
import com.drademex.app.fayalink.FayaLinkSmsReceiver
import com.drademex.app.fayalink.subscriptionOf
import java.time.Instant
import kotlin.concurrent.thread

/**
 * Hands every inbound SMS with a sender to [Budgets.onSms], which decides
 * what is a payment. Runs alongside
 * [com.drademex.app.fayalink.FayaLinkSmsReceiver] on the same broadcast.
 */
class BudgetSmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // The work runs on its own thread, so the pending result must be finished on every path,
        // including failures.
        val pending = goAsync()
        thread(name = "BudgetsCapture") {
            try {
                val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
                val sender = parts?.firstOrNull()?.originatingAddress
                if (sender != null) {
                    // A long SMS arrives as several parts, and they are joined in order into one
                    // body.
                    val body = parts.joinToString("") { it.messageBody }
                    // Passes the first part's timestamp to smsTime, with a lambda that supplies
                    // the current instant.
                    val receivedAt = FayaLinkSmsReceiver.smsTime(parts.first().timestampMillis) { Instant.now() }
                    Budgets.get(context).onSms(sender, body, receivedAt, subscriptionOf(intent))
                }
            } catch (e: Exception) {
                // Failures are recorded and swallowed, so one bad message does not crash the
                // receiver.
                CrashReporter.record(e, "Budgets capturing an SMS")
            } finally {
                pending.finish()
            }
        }
    }
}
