package com.drademex.app

import android.app.Application
import android.util.Log
import com.drademex.app.crash.CrashReporter
import com.drademex.app.crash.RedactingUncaughtHandler
import com.drademex.app.ussdlog.UssdLogFile
import com.mivaria.lib.libussd.ErrorReporter
import com.mivaria.lib.libussd.UssdLog
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DradeMexApplication : Application() {
    /**
     * Lazy because filesDir needs the attached context, which is not available while properties
     * are initialised at construction.
     */
    val ussdLog by lazy {
        UssdLogFile(File(filesDir, "ussd_log.txt"))
    }

    // Single thread executor so log writes run in order, off the caller's thread
    val ussdLogThread: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate() {
        super.onCreate()

        // Crashlytics needs an initialised FirebaseApp, so without one the crash sink is left as
        // it is.
        if (FirebaseApp.getApps(this).isNotEmpty()) {
            CrashReporter.sink = CrashReporter.Crashlytics(FirebaseCrashlytics.getInstance())
        }

        RedactingUncaughtHandler.install()

        ErrorReporter.set { message, throwable ->
            CrashReporter.record(message, throwable)
        }

        // USSD diagnostic log: written to Logcat right away and appended to a file
        // in filesDir on the single log thread.
        UssdLog.set { message ->
            Log.i("USSD", message)
            // Taken before queueing so the file entry carries the message's time, not the later
            // write time.
            val timestamp = Instant.now()
            ussdLogThread.execute {
                try { ussdLog.add(message, timestamp) }
                catch (e: IOException) {
                    Log.w("USSD", "USSD log not written: ${e.javaClass.simpleName}")
                }
            }
        }
    }
}
