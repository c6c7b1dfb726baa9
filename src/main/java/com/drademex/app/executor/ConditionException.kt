package com.drademex.app.executor

/** A condition could not be parsed or evaluated. */
class ConditionException(message: String) : Exception(message)
