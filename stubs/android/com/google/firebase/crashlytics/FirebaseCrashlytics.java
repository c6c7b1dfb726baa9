// Stand-in for Firebase Crashlytics (not served by any registry): a crash-reporting service that is
// not rebuilt. Collection is off, as on a build without Firebase set up; reports go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return false;
    }

    public void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "not collected", throwable);
    }
}
