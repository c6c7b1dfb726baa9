/*
 * Wraps the platform TelephonyManager, which is looked up from the Context on first use and then
 * cached. getSimState reaches the platform's per-slot getSimState(int) through reflection. It
 * returns 0 when that call gives null or the reflective lookup or invocation fails, recording
 * failures with CrashReporter. isNetworkRoaming asks a manager bound to one subscription.
 */
package com.drademex.app.utils;

import android.content.Context;

import com.drademex.app.crash.CrashReporter;

import java.lang.reflect.Method;

class TelephonyManager {
    private Context context;

    private android.telephony.TelephonyManager manager;
    public TelephonyManager(Context context){
        this.context = context;
    }
    private android.telephony.TelephonyManager getManager(){
        if(manager == null) {
            manager = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return manager;
    }


    public int getSimState(int slot) {
        try {
            final Method getSimState = getManager().getClass().getMethod("getSimState", int.class);
            Object values = getSimState.invoke(getManager(), slot);
            // A null return and a reflective failure both give 0, so callers cannot tell them
            // apart by the value alone.
            if (values != null) return (int) values;
            return 0;
        } catch (ReflectiveOperationException e) {
            CrashReporter.record(e, "Reading a SIM's state");
            return 0;
        }
    }
    public boolean isNetworkRoaming(int subscriptionId){
        // createForSubscriptionId gives a manager scoped to that subscription, so roaming reflects
        // that SIM rather than the default one.
        return this.getManager().createForSubscriptionId(subscriptionId).isNetworkRoaming();
    }
}
