package com.drademex.app.crash

/**
 * Carries only a throwable's class chain and stack frames — never its
 * `message`. [description] is code-controlled (built by
 * [CrashReporter.redact] from a caller-supplied context and class name),
 * never derived from user/response data.
 */
class RedactedError(description: String, cause: Throwable?) : Throwable(description, cause)
