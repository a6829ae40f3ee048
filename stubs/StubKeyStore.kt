/*
 * Stand-in for Android's "AndroidKeyStore" provider, which Robolectric lacks (not part of the backend).
 */
package stubs

import java.io.*
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.*
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.*

/**
 * Stand-in for Android's "AndroidKeyStore" provider, which Robolectric lacks: a KeyStore of that type
 * and an AES KeyGenerator that, given a KeyGenParameterSpec, keeps the key under its alias. Keys are
 * the JDK's own AES keys held in this process's memory (they survive activity and view-model restarts,
 * as device keys survive app restarts). Call [install] before the app's code runs.
 */
class StubKeyStore : Provider("AndroidKeyStore", "1.0", "Stand-in AndroidKeyStore: in-memory AES keys") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) { override fun newInstance(p: Any?): Any = Store() })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) { override fun newInstance(p: Any?): Any = Generator() })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = KEYS[alias]?.second
        override fun engineGetEntry(alias: String?, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = KEYS[alias]?.let { KeyStore.SecretKeyEntry(it.second) }
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = KEYS[alias]?.first
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            KEYS[alias] = Date() to (key as? SecretKey ?: throw java.security.KeyStoreException("Only secret keys are kept"))
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw java.security.KeyStoreException("Encoded keys are not taken")
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw java.security.KeyStoreException("Certificates are not kept")
        override fun engineDeleteEntry(alias: String?) { KEYS.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(KEYS.keys.toList())
        override fun engineContainsAlias(alias: String?) = KEYS.containsKey(alias)
        override fun engineSize() = KEYS.size
        override fun engineIsKeyEntry(alias: String?) = KEYS.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private var random: SecureRandom? = null
        override fun engineInit(random: SecureRandom?) { this.random = random }
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize; this.random = random }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // KeyGenParameterSpec is read through its getters, so this class needs no android.jar.
            fun get(name: String) = params?.let { runCatching { it.javaClass.getMethod(name).invoke(it) }.getOrNull() }
            alias = get("getKeystoreAlias") as? String ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec with an alias is needed")
            size = (get("getKeySize") as? Int)?.takeIf { it > 0 } ?: 256; this.random = random
        }
        override fun engineGenerateKey(): SecretKey {
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { if (random != null) init(size, random) else init(size) }.generateKey()
            alias?.let { KEYS[it] = Date() to key }
            return key
        }
    }

    companion object {
        internal val KEYS = ConcurrentHashMap<String, Pair<Date, SecretKey>>()

        /** Registers the provider once per JVM, as the device would offer it. */
        @JvmStatic fun install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StubKeyStore()) }
    }
}
