// Stand-in for what Android does to start this app (here under Robolectric): the manifest's content
// providers (FirebaseApp's set-up, androidx.startup) run in their initOrder before the application's
// onCreate, as a process starts, then the launcher activity.
package com.drademex.host

import android.content.Intent
import androidx.work.impl.WorkManagerImpl
import com.drademex.app.MainActivity
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

class Host private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    val dart = DartSide(activity.flutterEngine!!.dartExecutor).apply { hear(DartSide.APP) }

    companion object {
        /** Launches MainActivity with [intent]. */
        fun launch(intent: Intent? = null): Host {
            AndroidKeyStoreStandIn.install() // Robolectric has no AndroidKeyStore
            Work.install(RuntimeEnvironment.getApplication()) // nor runs WorkManager's work
            val launch = intent ?: Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            return Host(Robolectric.buildActivity(MainActivity::class.java, launch).setup())
        }
    }
}

/** Robolectric's runner, with the manifest's content providers run as the app's process starts. */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // Robolectric's environment offers it (off unless set); it lives in the sandbox's class loader.
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        // A new process: the WorkManager that an earlier start made is gone (the startup provider
        // refuses to run beside it), while Robolectric keeps the app's statics between tests.
        sandbox.bootstrappedClass<Any>(WorkManagerImpl::class.java).getDeclaredField("sDefaultInstance")
            .apply { isAccessible = true }.set(null, null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
