/*
 * Records which runtime permissions were requested as one boolean per permission name in
 * SharedPreferences, and decides whether a request may still be made.
 */
package com.drademex.app.permissions

import android.content.SharedPreferences

fun canAskPermission(
    permissions: Array<String>,
    shouldShowRationale: (String) -> Boolean,
    askedBefore: (String) -> Boolean
): Boolean {
    // This is true if any permission either calls for a rationale or was never asked, and an empty
    // array gives false.
    return permissions.any {
        shouldShowRationale(it) || !askedBefore(it)
    }
}

fun markAsked(prefs: SharedPreferences, permissions: Array<String>) {
    prefs.edit().apply {
        permissions.forEach { permission ->
            putBoolean(permission, true)
        }
        apply()
    }
}

fun forgetAsked(prefs: SharedPreferences, permissions: Array<String>) {
    prefs.edit().apply {
        permissions.forEach { permission ->
            remove(permission)
        }
        apply()
    }
}

fun wasAsked(prefs: SharedPreferences, permission: String): Boolean {
    return prefs.getBoolean(permission, false)
}
