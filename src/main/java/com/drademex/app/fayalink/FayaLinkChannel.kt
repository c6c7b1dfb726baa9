package com.drademex.app.fayalink

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.drademex.app.crash.CrashReporter
import com.drademex.app.crash.reportingErrors
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

/**
 * The method channel through which the Dart side calls into FayaLink.
 */
class FayaLinkChannel(
    messenger: BinaryMessenger,
    /** Runs one method and returns its result. Runs off the main thread. */
    private val handle: (method: String, args: Map<String, Any?>) -> Any?,
) : MethodChannel.MethodCallHandler {
    /**
     * MethodChannel.Result must be answered on the main thread, so every reply is posted through
     * this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    init {
        MethodChannel(messenger, NAME).setMethodCallHandler(reportingErrors("fayalink", this))
    }

    constructor(context: Context, messenger: BinaryMessenger) : this(
        messenger = messenger,
        handle = { method, args -> FayaLinkCalls(FayaLink.get(context)).handle(method, args) },
    )

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        @Suppress("UNCHECKED_CAST")
        val args = call.arguments as Map<String, Any?>? ?: emptyMap()
        // Handlers may block on the network, so they run on a background
        // thread and the result is posted back to the main thread.
        background.execute {
            try {
                val value = handle(call.method, args)
                main.post { result.success(value) }
            } catch (e: NotImplementedError) {
                main.post { result.notImplemented() }
            } catch (e: Throwable) {
                CrashReporter.record(e, "FayaLink ${call.method}")
                // Only the exception's class name reaches Dart; its message stays on this side.
                main.post { result.error("fayalink", e.javaClass.simpleName, null) }
            }
        }
    }

    companion object {
        const val NAME = "com.drademex.app/fayalink"

        /**
         * A single thread, shared by every channel instance, so calls run one at a time in arrival
         * order.
         */
        private val background = Executors.newSingleThreadExecutor()
    }
}
