// Stand-in for Firebase Crashlytics (not served by any registry): a crash-reporting service that is
// not rebuilt. As Crashlytics does once Firebase is set up, it collects while Firebase's data
// collection is on (the default); it keeps each report here instead of sending it.
package com.google.firebase.crashlytics;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** The reports recorded, oldest first. */
    public final List<Throwable> reports = new CopyOnWriteArrayList<>();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public boolean isCrashlyticsCollectionEnabled() {
        return FirebaseApp.getInstance().isDataCollectionDefaultEnabled();
    }

    public void recordException(Throwable throwable) {
        Log.w("FirebaseCrashlytics", "recorded", throwable);
        reports.add(throwable);
    }
}
