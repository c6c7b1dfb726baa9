package com.drademex.app.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

/**
 * The system and maker settings screens the app sends the user to. Each open answers whether a
 * screen started, since makers drop or move screens.
 */
object SettingsScreens {
    /** The battery screens [openBattery] chooses from, best first; [wire] names one to Dart. */
    enum class BatteryScreen(val wire: String, private val action: String, private val forApp: Boolean) {
        /** A dialog asking to stop optimising this app, answered in one tap. */
        RequestIgnore("requestIgnore", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, true),
        /** Every app's optimisation, where the user finds this app. */
        OptimizationList("optimizationList", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, false),
        /** The app's details, whose battery entry leads to the same setting. */
        AppDetails("appDetails", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true);

        fun intent(packageName: String) = Intent(action).apply {
            if (forApp) data = Uri.fromParts("package", packageName, null)
        }
    }

    /** Transsion's brands, whose phones stop background apps unless auto-start allows them. */
    private val transsion = setOf("tecno", "infinix", "itel")

    /**
     * Makers' auto-start screens by the first word of Build.MANUFACTURER, each maker's current
     * screen first. A maker missing here has none known.
     */
    private val autoStart: Map<String, List<ComponentName>> = run {
        val miui = listOf(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        )
        val colorOs = listOf(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        )
        val emui = listOf(
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        )
        val phoneMaster = listOf(
            ComponentName("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"),
        )
        mapOf(
            "xiaomi" to miui, "redmi" to miui, "poco" to miui,
            "oppo" to colorOs, "realme" to colorOs, "oneplus" to colorOs,
            "vivo" to listOf(
                ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            ),
            "huawei" to emui, "honor" to emui,
        ) + transsion.associateWith { phoneMaster }
    }

    /** The first battery screen that an activity on the phone answers, else the app's details. */
    fun batteryScreen(activity: Activity, packageName: String): BatteryScreen =
        BatteryScreen.entries.firstOrNull {
            activity.packageManager.resolveActivity(it.intent(packageName), PackageManager.MATCH_DEFAULT_ONLY) != null
        } ?: BatteryScreen.AppDetails

    fun openBattery(activity: Activity, packageName: String): Boolean =
        start(activity, batteryScreen(activity, packageName).intent(packageName))

    /** TECNO, Infinix and itel, whatever the case and company suffix of [manufacturer]. */
    fun isTranssion(manufacturer: String): Boolean = maker(manufacturer) in transsion

    /** Opens the maker's auto-start screen, answering false where the phone has none. */
    fun openAutoStart(activity: Activity, manufacturer: String): Boolean =
        autoStart[maker(manufacturer)].orEmpty().any { start(activity, Intent().setComponent(it)) }

    fun openAppInfo(activity: Activity, packageName: String): Boolean =
        start(activity, BatteryScreen.AppDetails.intent(packageName))

    /** The accessibility settings, scrolled to [component]'s entry where Settings supports it. */
    fun openAccessibility(activity: Activity, component: ComponentName): Boolean {
        val key = component.flattenToString()
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .putExtra(FRAGMENT_ARG_KEY, key)
            .putExtra(SHOW_FRAGMENT_ARGS, Bundle().apply { putString(FRAGMENT_ARG_KEY, key) })
        return start(activity, intent)
    }

    /** The extras through which Settings highlights one entry of a screen. */
    private const val FRAGMENT_ARG_KEY = ":settings:fragment_args_key"
    private const val SHOW_FRAGMENT_ARGS = ":settings:show_fragment_args"

    /** "TECNO MOBILE LIMITED" and "Tecno" both give "tecno". */
    private fun maker(manufacturer: String) = manufacturer.trim().substringBefore(' ').lowercase()

    /** Starts [intent], answering false when no activity takes it or its app refuses the caller. */
    private fun start(activity: Activity, intent: Intent): Boolean = try {
        activity.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }
}
