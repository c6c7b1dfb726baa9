// Stand-in for what Android does to start this app (here under Robolectric): the startup provider
// that a merged manifest runs at process start, then the launcher activity.
package com.drademex.host

import android.content.Intent
import androidx.startup.InitializationProvider
import com.drademex.app.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

class Host private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val dart = DartSide(activity.flutterEngine!!.dartExecutor).apply { hear(DartSide.APP) }

    companion object {
        /** Runs the startup provider (WorkManager) and launches MainActivity with [intent]. */
        fun launch(intent: Intent? = null): Host {
            AndroidKeyStoreStandIn.install() // Robolectric has no AndroidKeyStore
            Work.install(RuntimeEnvironment.getApplication()) // nor runs WorkManager's work
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.drademex.app.androidx-startup")
            val launch = intent ?: Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            return Host(Robolectric.buildActivity(MainActivity::class.java, launch).setup())
        }
    }
}
