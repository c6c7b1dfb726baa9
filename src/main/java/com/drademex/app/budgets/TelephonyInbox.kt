/*
 * Reads raw inbox SMS from a given list of senders on or after an instant, and returns null when
 * READ_SMS has not been granted. since checks the permission, then passes query as a lambda to
 * SubscriptionColumn.query, which supplies the withSubId flag. query builds a parameterized
 * selection, reads rows oldest first by DATE, and turns each one into an InboxSms.
 */
package com.drademex.app.budgets

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony
import androidx.core.content.ContextCompat
import com.drademex.app.sms.SubscriptionColumn
import java.time.Instant

/**
 * Raw SMS from the device inbox. Needs READ_SMS; without it [since] returns null.
 */
class TelephonyInbox(private val context: Context) : Inbox {

    private val subscriptionColumn = SubscriptionColumn()

    override fun since(senders: List<String>, from: Instant): List<InboxSms>? {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
        if (granted != PackageManager.PERMISSION_GRANTED) return null

        return subscriptionColumn.query { withSubId -> query(senders, from, withSubId) }
    }

    private fun query(senders: List<String>, from: Instant, withSubId: Boolean): List<InboxSms> {
        val since = from.toEpochMilli().toString()
        // Cursor reads use fixed indexes, so this order must stay the same, with sub_id added last
        // at index 4.
        val projection = buildList {
            add(Telephony.Sms.ADDRESS)
            add(Telephony.Sms.BODY)
            add(Telephony.Sms.DATE)
            add(Telephony.Sms.DATE_SENT)
            if (withSubId) add("sub_id")
        }.toTypedArray()

        // Phones differ in which column they keep accurate. Either satisfies the question.
        val placeholders = senders.joinToString(",") { "?" }
        val selection = "${Telephony.Sms.ADDRESS} COLLATE NOCASE IN ($placeholders) " +
            "AND (${Telephony.Sms.DATE} >= ? OR ${Telephony.Sms.DATE_SENT} >= ?)"
        // Argument order follows the placeholders. For example, senders A and B give "IN (?,?)"
        // and the args A, B, since, since.
        val args = (senders + since + since).toTypedArray()

        val cursor = context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            projection,
            selection,
            args,
            "${Telephony.Sms.DATE} ASC",
        ) ?: return emptyList()

        return cursor.use {
            buildList {
                while (it.moveToNext()) {
                    // Rows with no address or body are skipped.
                    val address = it.getString(0) ?: continue
                    val body = it.getString(1) ?: continue
                    // Prefer the sent time when the phone records one, else the received time.
                    val date = it.getLong(3).takeIf { ms -> ms > 0L } ?: it.getLong(2)
                    // A null or negative sub id becomes null.
                    val sub = if (withSubId && !it.isNull(4)) it.getInt(4).takeIf { id -> id >= 0 } else null
                    add(InboxSms(address, body, Instant.ofEpochMilli(date), sub))
                }
            }
        }
    }
}
