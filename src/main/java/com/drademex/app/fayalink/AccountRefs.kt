package com.drademex.app.fayalink

import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// Derives an account reference: one PBKDF2-HMAC-SHA256 block over the key with the given salt.
object AccountRefs {
    private const val ITERATIONS = 100_000

    fun of(key: String, salt: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // The salt is followed by the big-endian block index 1, which PBKDF2 uses for its first
        // block.
        val block1 = salt.toByteArray(Charsets.UTF_8) + byteArrayOf(0, 0, 0, 1)
        var u = mac.doFinal(block1)
        val t = u.copyOf()
        // t ends as the XOR of all 100,000 HMAC outputs. That is 32 bytes, or 43 Base64
        // characters.
        repeat(ITERATIONS - 1) {
            u = mac.doFinal(u)
            for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
        }
        // URL-safe, unpadded, on one line.
        return Base64.encodeToString(t, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
