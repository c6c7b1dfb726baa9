/*
 * Reports every active SIM subscription to Flutter as a JSON array with one map per SIM.
 * getInstance keeps one shared instance that holds only a weak reference to the Context it was
 * first given. getSimCards reads the subscriptions from SubscriptionManager and adds SIM state and
 * roaming from the local TelephonyManager wrapper. Each subscription becomes a SimInfo whose map
 * goes into the array. Static helpers pick the source for MCC/MNC and the phone number by API
 * level, and fall back from carrier name to display name.
 */
package com.drademex.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.annotation.Nullable;

import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimCardsProvider {
    /**
     * Static so the context is shared by the single instance; weak so this holder does not by
     * itself keep the Context alive.
     */
    private static WeakReference<Context> mContextWeakReference;
    private static SimCardsProvider simCardsProvider;

    private SimCardsProvider(Context context) {
        mContextWeakReference = new WeakReference<>(context);
    }

    /**
     * Creates the instance lazily on the first call; the context passed on any later call is
     * ignored.
     */
    public static SimCardsProvider getInstance(Context context) {
        if (simCardsProvider == null) {
            simCardsProvider = new SimCardsProvider(context);
        }
        return simCardsProvider;
    }

    /**
     * Calls result exactly once. It sends success with the array, which is empty when the platform
     * returns a null subscription list. It sends error code "2" with the exception message when a
     * SecurityException escapes, and then no partial list is sent.
     */
    @SuppressLint("MissingPermission")
    public void getSimCards(MethodChannel.Result result) {
        // Simcard info list
        JSONArray simcards = new JSONArray();
        Context context = mContextWeakReference.get();
        try {
            final SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
            final TelephonyManager telephonyManager = new TelephonyManager(context);
            // Get active subscriptions else NULL
            final List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptions != null) {
                for (SubscriptionInfo info : subscriptions) {
                    // The platform slot index is zero-based. The reported slot is shifted by one
                    // (slot 0 becomes 1), while the raw index is still what getSimState receives.
                    int slot = info.getSimSlotIndex();
                    int subscription_id = info.getSubscriptionId();
                    SimInfo simInfo = new SimInfo(
                        slot + 1,
                            String.valueOf(subscription_id),
                            telephonyManager.getSimState(slot),
                            SimInfo.text(info.getCountryIso()),
                            mccMnc(info),
                            carrierName(info),
                            number(subscriptionManager, info),
                            telephonyManager.isNetworkRoaming(subscription_id)
                    );
                    simcards.put(new JSONObject(simInfo.toMap()));
                }
            }
        } catch (SecurityException e) {
            // The early return keeps success from also being called after the error.
            result.error("2",e.getMessage(), null);
            return;
        }
        result.success(simcards);
    }

    /**
     * From Android Q the string getters are used as returned. Before that, the int getters go
     * through zero-padded formatting, so MCC 310 with MNC 4 yields "31004".
     */
    private static @Nullable String mccMnc(SubscriptionInfo info) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            return SimInfo.mccMnc(info.getMccString(), info.getMncString());
        }else{
            return SimInfo.mccMnc(info.getMcc(), info.getMnc());
        }

    }

    /**
     * Uses the carrier name unless it is null or blank after trimming; only then does it use the
     * display name.
     */
    private static @Nullable String carrierName(SubscriptionInfo info) {
        String carrierName = SimInfo.text(info.getCarrierName());
        return carrierName != null
            ? carrierName
            : SimInfo.text(info.getDisplayName());
    }

    /**
     * Below API 33 the number comes from SubscriptionInfo. From 33 it comes from
     * SubscriptionManager, and a SecurityException there yields null. The number key is then left
     * out instead of the whole list failing.
     */
    private static @Nullable String number(final SubscriptionManager subscriptionManager,
                                           final SubscriptionInfo info) {
        if (Build.VERSION.SDK_INT < 33) return SimInfo.text(info.getNumber());
        try {
            return SimInfo.text(subscriptionManager.getPhoneNumber(info.getSubscriptionId()));
        } catch (SecurityException ignored) {
            return null;
        }
    }
}
