package com.drademex.app.executor

/** Lifecycle and outcome callbacks from a running flow. */
interface FlowEvents {
    fun dialed(code: String)

    fun responseReceived()

    fun carrierDialog()

    fun ended(title: String, message: String, outputs: Map<String, Any?>)

    fun failed(title: String, message: String, lastScreen: String? = null)

    /**
     * Unlike failed, an unknown outcome carries the last screen text whenever one was read.
     */
    fun unknown(message: String, lastScreen: String?)

    fun confirmationRequired(
        step: String,
        title: String,
        message: String,
        details: List<Pair<String, String>>,
        values: Map<String, String>,
    )
}
