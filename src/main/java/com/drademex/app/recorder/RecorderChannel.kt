package com.drademex.app.recorder

import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger

/**
 * The recorder's channel, which MainActivity creates with the engine. Nothing in the app names a
 * channel, a method or a member of it beyond this constructor, so it registers nothing yet.
 */
@Suppress("UNUSED_PARAMETER")
class RecorderChannel(activity: Activity, messenger: BinaryMessenger)
