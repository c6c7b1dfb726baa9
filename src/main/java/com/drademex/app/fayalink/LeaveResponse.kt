package com.drademex.app.fayalink

import kotlinx.serialization.Serializable

/**
 * The body of a device's leave (DELETE /device). Only its arrival matters: nothing in it is read,
 * and unknown keys are ignored.
 */
@Serializable
class LeaveResponse
