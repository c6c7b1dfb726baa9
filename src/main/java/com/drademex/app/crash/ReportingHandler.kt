package com.drademex.app.crash

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Runs [handler], reporting any exception through [CrashReporter] (plain Log when not enabled for crashes) before rethrowing — never silently failing. */
fun reportingErrors(channel: String, handler: MethodChannel.MethodCallHandler): MethodChannel.MethodCallHandler =
    MethodChannel.MethodCallHandler { methodCall: MethodCall, result ->
        try {
            handler.onMethodCall(methodCall, result)
        } catch (e: RuntimeException) {
            // record() takes a throwable, not the error's .message, so this is
            // redacted by CrashReporter's own bottleneck like every other caller.
            CrashReporter.record(e, "$channel channel: ${methodCall.method}")
            // Rethrow so the caller still sees the failure. Only RuntimeException is caught, so an
            // Error skips reporting.
            throw e
        }
    }
