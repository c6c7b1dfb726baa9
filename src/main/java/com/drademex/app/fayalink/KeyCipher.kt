package com.drademex.app.fayalink

/**
 * Keeps a Space's device key unreadable at rest: the store holds only what [encrypt] gives.
 */
interface KeyCipher {
    /** The text to store in place of [plain]. */
    fun encrypt(plain: String): String

    /**
     * The key [encrypt] was given for [stored].
     * @throws DeviceKeyLost when it can no longer be read, e.g. after the keystore lost its key.
     */
    @Throws(DeviceKeyLost::class)
    fun decrypt(stored: String): String
}
