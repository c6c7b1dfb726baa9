package com.drademex.app.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Telephony
import com.drademex.app.fayalink.subscriptionOf

/**
 * Hears SMS_RECEIVED while started, which needs RECEIVE_SMS. Registered at run time, so only
 * messages that arrive between [startListening] and [stopListening] are handed on.
 */
class SMSReceiver(private val context: Context) {
    private var receiver: BroadcastReceiver? = null

    /**
     * Hands each incoming message to [listener] on the main thread, as a map of its sender, body,
     * time (epoch milliseconds) and subscription (null when the broadcast names none). A newer
     * listener replaces an earlier one.
     */
    fun startListening(listener: (Map<String, Any?>) -> Unit) {
        stopListening()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                message(intent)?.let(listener)
            }
        }
        this.receiver = receiver
        // SMS_RECEIVED is a protected broadcast that only the system sends, so the receiver
        // needs no export flag.
        context.registerReceiver(receiver, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
    }

    fun stopListening() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    /** One broadcast carries one message; a long one comes as several parts, joined in order. */
    private fun message(intent: Intent): Map<String, Any?>? {
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull()
        val first = parts?.firstOrNull() ?: return null
        return mapOf(
            "sender" to first.originatingAddress,
            "body" to parts.joinToString("") { it.messageBody ?: "" },
            "time" to first.timestampMillis,
            "subscription" to subscriptionOf(intent),
        )
    }
}
