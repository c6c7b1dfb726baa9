package com.drademex.app.sms

import android.database.sqlite.SQLiteException

/**
 * The SMS store's `sub_id` column, which some phones' stores lack: there a query naming it fails
 * as a whole. [query] runs with the column while the phone is not known to lack it.
 */
class SubscriptionColumn {
    @Volatile
    private var present = true

    /**
     * Runs [query] with the column; when that fails as a missing column does and the same query
     * without it works, remembers that the column is missing and runs without it from then on.
     */
    fun <T> query(query: (withSubId: Boolean) -> T): T {
        if (present) {
            try {
                return query(true)
            } catch (e: RuntimeException) {
                // A store reports an unknown column as SQLiteException, or as
                // IllegalArgumentException when it checks the projection itself.
                if (e !is SQLiteException && e !is IllegalArgumentException) throw e
            }
        }
        // When the query fails without the column too, that failure is thrown and the column is
        // still taken as present.
        return query(false).also { present = false }
    }
}
