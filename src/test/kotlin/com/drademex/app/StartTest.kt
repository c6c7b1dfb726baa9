/*
 * Launches the main activity with a budgetId extra and checks, in one pass, several things. Each
 * channel answers a call. The requested budget is handed over once and then cleared. An unknown
 * method answers not-implemented instead of an error.
 */
package com.drademex.app

import android.content.Intent
import com.drademex.host.Answer
import com.drademex.host.DartSide
import com.drademex.host.Host
import com.drademex.host.HostRunner
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(HostRunner::class)
class StartTest {
    @Test
    fun launchRegistersEveryChannelAndOpensTheRequestedBudgetOnce() {
        val launch = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("budgetId", 7L)
        val dart = Host.launch(launch).dart

        // Under Robolectric, Build.MANUFACTURER is "robolectric".
        assertEquals("robolectric", dart.value(DartSide.APP, "manufacturer"))
        assertTrue(dart.value(DartSide.SMS, "getSIMCards") is JSONArray)
        assertTrue(dart.call(DartSide.FAYALINK, "status") is Answer.Success)
        assertEquals(7, dart.value(DartSide.BUDGETS, "takeOpenedBudget"))
        // Taking the opened budget clears it, so a second take answers null.
        assertNull(dart.value(DartSide.BUDGETS, "takeOpenedBudget"))
        assertEquals(Answer.NotImplemented, dart.call(DartSide.APP, "noSuchMethod"))
    }
}
