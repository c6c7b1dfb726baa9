package com.drademex.app.executor

/** A screen template that cannot be parsed. */
class ScreenTemplateException(message: String) : Exception(message)
