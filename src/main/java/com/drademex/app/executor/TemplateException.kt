package com.drademex.app.executor

/** A flow template names a value that the vars do not hold, or that is not text. */
class TemplateException(message: String) : Exception(message)
