package com.drademex.app.sms

import android.content.Context
import android.database.Cursor
import android.provider.Telephony

/**
 * The phone's SMS store and radio as the SMS channels see them: [querySMS] reads a box, and
 * [smsReceiver] hands on messages as they arrive.
 */
class SMSPlugin(private val context: Context) {
    val smsReceiver = SMSReceiver(context)

    /**
     * Reads the query's box, newest first, as one map per message keyed by the store's column
     * names. Needs READ_SMS. The filters reach the store as selection arguments, never as SQL.
     */
    fun querySMS(query: SMSQuery): List<Map<String, Any?>> {
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()
        query.threadId?.let {
            conditions += "${Telephony.Sms.THREAD_ID} = ?"
            args += it.toString()
        }
        query.address?.let {
            conditions += "${Telephony.Sms.ADDRESS} = ?"
            args += it
        }
        query.addresses?.let { addresses ->
            // No message comes from any of no addresses, so the store is not asked.
            if (addresses.isEmpty()) return emptyList()
            conditions += "${Telephony.Sms.ADDRESS} IN (${addresses.joinToString(",") { "?" }})"
            args += addresses
        }

        val cursor = context.contentResolver.query(
            query.type.uri,
            null,
            conditions.joinToString(" AND ").ifEmpty { null },
            args.toTypedArray(),
            Telephony.Sms.DEFAULT_SORT_ORDER,
        ) ?: return emptyList()

        return cursor.use {
            val messages = mutableListOf<Map<String, Any?>>()
            // Paging is done on the cursor, since not every phone's store accepts a LIMIT. The
            // cursor is placed just before the first row wanted.
            it.moveToPosition(query.start - 1)
            while (messages.size < (query.count ?: Int.MAX_VALUE) && it.moveToNext()) {
                messages += row(it)
            }
            messages
        }
    }

    /** The current row, each column under its name with the type the store keeps it in. */
    private fun row(cursor: Cursor): Map<String, Any?> =
        cursor.columnNames.withIndex().associate { (index, name) ->
            name to when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                else -> cursor.getString(index)
            }
        }
}
