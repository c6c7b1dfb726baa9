// Stand-in for Android's keystore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
// whose KeyStore holds secret keys in memory (the device's keystore, for as long as this process
// runs) and whose AES KeyGenerator makes a key under a KeyGenParameterSpec's alias, as the app's
// KeystoreCipher asks. Host.launch installs it; a test that runs the app without Host calls
// install(). A test can lose a key as a device does with KeyStore.getInstance(NAME).deleteEntry.
package com.drademex.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /**
     * Adds the provider once per class loader: one left by an earlier Robolectric sandbox is
     * replaced, since its classes are not this sandbox's.
     */
    fun install() {
        val installed = Security.getProvider(NAME)
        if (installed?.javaClass == KeystoreProvider::class.java) return
        if (installed != null) Security.removeProvider(NAME)
        Security.addProvider(KeystoreProvider())
    }

    private class Entry(val key: SecretKey, val created: Date)

    private class KeystoreProvider : Provider(NAME, "1.0", "Stand-in for Android's keystore") {
        private val held = LinkedHashMap<String, Entry>()

        init {
            putService(object : Provider.Service(this@KeystoreProvider, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store(held)
            })
            putService(object : Provider.Service(this@KeystoreProvider, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator(held)
            })
        }
    }

    private class Store(private val keys: MutableMap<String, Entry>) : KeyStoreSpi() {
        // The device's keystore needs no file: load(null) opens it.
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(keys) { keys[alias]?.key }
        override fun engineContainsAlias(alias: String): Boolean = synchronized(keys) { alias in keys }
        override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)
        override fun engineDeleteEntry(alias: String) {
            synchronized(keys) { keys.remove(alias) }
        }
        override fun engineAliases(): Enumeration<String> = synchronized(keys) { Collections.enumeration(keys.keys.toList()) }
        override fun engineSize(): Int = synchronized(keys) { keys.size }
        override fun engineGetCreationDate(alias: String): Date? = synchronized(keys) { keys[alias]?.created }

        // Keys are made inside the keystore, never imported or exported, and carry no certificates.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("Keys are made by the KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("Keys are made by the KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("No certificates here")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The keystore is not written out")
    }

    private class Generator(private val keys: MutableMap<String, Entry>) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec names the key's alias")
            if (random != null) this.random = random
        }

        // As on a device, a key needs a spec that names its alias.
        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec names the key's alias")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("A KeyGenParameterSpec names the key's alias")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
            val bits = spec.keySize.takeIf { it > 0 } ?: 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            synchronized(keys) { keys[spec.keystoreAlias] = Entry(key, Date()) }
            return key
        }
    }
}
