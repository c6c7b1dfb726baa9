// Stand-in for Android's part in the app's accessibility service (there is no system server here):
// the user switching USSDService on in the accessibility settings, and the system binding and
// connecting it.
package com.drademex.host

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import com.mivaria.lib.libussd.USSDManager
import com.mivaria.lib.libussd.USSDService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Accessibility {
    /** Switches USSDService on in the settings, then creates and connects it as Android does. */
    fun connectUssdService(): USSDService {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, USSDService::class.java)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, component.flattenToShortString())
        val info = AccessibilityServiceInfo().apply { setComponentName(component) }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setInstalledAccessibilityServiceList(listOf(info))
        // A phone starts each run in a fresh process; Robolectric keeps statics from an earlier
        // test, whose USSDManager would still dial through that test's activity.
        for (field in listOf("instance", "apiInstance", "controllerInstance")) {
            USSDManager::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        val service = Robolectric.setupService(USSDService::class.java)
        // Android calls the protected onServiceConnected once the binding is made.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        return service
    }
}
