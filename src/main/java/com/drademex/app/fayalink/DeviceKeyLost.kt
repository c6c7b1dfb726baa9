package com.drademex.app.fayalink

/**
 * Thrown when the stored FayaLink device key can no longer be decrypted.
 */
class DeviceKeyLost(cause: Throwable? = null) :
    Exception("FayaLink device key can't be decrypted", cause)
