// Stand-in for the phone's SIM cards, which Robolectric lacks: it sets them through Robolectric's
// SubscriptionManager and TelephonyManager, where the app's SimCardsProvider reads them, and makes
// those answer as the app's phone permissions say.
package com.drademex.host

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object Sims {
    /** One SIM; Ghana's MCC and a carrier's MNC by default, ready and at home. */
    data class Sim(
        val slot: Int,
        val subId: Int,
        val carrierName: String?,
        val displayName: String? = carrierName,
        val number: String? = null,
        val mcc: String = "620",
        val mnc: String = "01",
        val countryIso: String = "gh",
        val roaming: Boolean = false,
        val state: Int = TelephonyManager.SIM_STATE_READY,
    )

    /** The SIMs that [set] put in the phone. */
    var inserted = emptyList<Sim>()
        private set

    /** The phone's active SIMs become [sims]. */
    fun set(context: Context, vararg sims: Sim) {
        inserted = sims.toList()
        val subscriptions = context.getSystemService(SubscriptionManager::class.java)
        val telephony = context.getSystemService(TelephonyManager::class.java)
        shadowOf(subscriptions).setActiveSubscriptionInfoList(sims.map { sim ->
            SubscriptionInfoBuilder.newBuilder()
                .setId(sim.subId)
                .setSimSlotIndex(sim.slot)
                .setCarrierName(sim.carrierName)
                .setDisplayName(sim.displayName)
                .setNumber(sim.number)
                .setMcc(sim.mcc)
                .setMnc(sim.mnc)
                .setCountryIso(sim.countryIso)
                .buildSubscriptionInfo()
        })
        for (sim in sims) {
            shadowOf(telephony).setSimState(sim.slot, sim.state)
            sim.number?.let { shadowOf(subscriptions).setPhoneNumber(sim.subId, it) }
            shadowOf(subscriptions).setNetworkRoamingStatus(sim.subId, sim.roaming)
            // The manager that createForSubscriptionId answers for this SIM.
            val forSim = ReflectionHelpers.callConstructor(
                TelephonyManager::class.java,
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(Int::class.javaPrimitiveType, sim.subId),
            )
            shadowOf(forSim).setIsNetworkRoaming(sim.roaming)
            shadowOf(telephony).setTelephonyManagerForSubscriptionId(sim.subId, forSim)
        }
        followPermissions(context)
    }

    /**
     * Makes the SIM services refuse or answer as the app's READ_PHONE_STATE and READ_PHONE_NUMBERS
     * grants now say; call it after changing them.
     */
    fun followPermissions(context: Context) {
        fun granted(permission: String) = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        val subscriptions = shadowOf(context.getSystemService(SubscriptionManager::class.java))
        subscriptions.setReadPhoneStatePermission(granted(Manifest.permission.READ_PHONE_STATE))
        subscriptions.setReadPhoneNumbersPermission(granted(Manifest.permission.READ_PHONE_NUMBERS))
        shadowOf(context.getSystemService(TelephonyManager::class.java))
            .setReadPhoneStatePermission(granted(Manifest.permission.READ_PHONE_STATE))
    }
}
