/*
 * Error for a flow definition that cannot be parsed or used, optionally with a cause.
 */
package com.drademex.app.executor

class FlowConfigException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
