/*
 * Checks the app channel's USSD log. `ussdLogAdd` appends a line, `ussdLogRead` answers a map with
 * a header and the lines, and `ussdLogClear` empties the lines.
 */
package com.drademex.app.ussdlog

import com.drademex.host.DartSide.Companion.APP
import com.drademex.host.Host
import com.drademex.host.HostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class UssdLogTest {
    @Test
    fun addedLineIsReadBackWithTheHeaderUntilCleared() {
        val dart = Host.launch().dart
        dart.value(APP, "ussdLogAdd", mapOf("line" to "support asked\nfor the log"))
        val log = dart.value(APP, "ussdLogRead") as Map<*, *>
        val lines = log["lines"] as List<*>
        // One entry a line, after its time.
        assertTrue(lines.toString(), lines.any { Regex("^\\S+Z support asked for the log$").matches(it.toString()) })
        val header = log["header"].toString()
        // The header opens with the app's package name, then names the Android version and SDK
        // level.
        assertTrue(header, header.startsWith("app com.drademex.app ") && "android " in header && "(sdk 35)" in header)

        dart.value(APP, "ussdLogClear")
        assertEquals(emptyList<String>(), (dart.value(APP, "ussdLogRead") as Map<*, *>)["lines"])
    }
}
