/*
 * Stands in for AndroidKeyStore through a JCA provider whose key store and AES generator share one
 * in-memory map keyed by alias. install registers the provider once per JVM.
 * KeyStore.getInstance("AndroidKeyStore") then resolves to Store, and
 * KeyGenerator.getInstance("AES", that provider) resolves to AesGenerator. A key generated under
 * an alias is returned by Store.engineGetKey afterwards. Certificates are not supported, and load
 * and store do nothing, so keys live only as long as the process.
 */
package com.caldaria.merchant

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The JVM has no "AndroidKeyStore", which androidx.security's MasterKey (AuthDataStore's encrypted
 * preferences) asks for. This provider stands in for it in tests: AES keys generated for an alias
 * are kept in memory and handed back by that alias; the encryption itself is the JVM's.
 */
object FakeAndroidKeyStore {
    /**
     * Because this map lives in an object, keys outlast a single test and stay for the rest of the
     * JVM.
     */
    private val keys = Collections.synchronizedMap(mutableMapOf<String, Key>())

    fun install() {
        // The lookup by name means repeated install calls from each test's setup add the provider
        // only once.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreProvider())
    }

    class KeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests") {
        init {
            // JCA maps each service to a class name and creates it through its no-argument
            // constructor.
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * The date returned is the current time, not the time the key was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        /**
         * The enumeration works on a copy, so keys added later do not change it.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        private var size = 256

        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            size = keysize
        }
        // The spec is android.security.keystore.KeyGenParameterSpec; read by name, since this class
        // may serve more than one Robolectric sandbox.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only this spec-based init sets the alias; the other init overloads leave it as it
            // was.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val specSize = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            // A size of 0 or less keeps the earlier size, which starts at 256.
            if (specSize > 0) size = specSize
        }
        override fun engineGenerateKey(): SecretKey {
            // The key itself is a real AES key from SunJCE, stored under the alias so that
            // engineGetKey can later return it.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size) }.generateKey()
            keys[alias] = key
            return key
        }
    }
}
