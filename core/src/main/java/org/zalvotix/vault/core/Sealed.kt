package org.zalvotix.vault.core

import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One sealed string format: the tag, the salt, the IV and the AES-GCM ciphertext,
 * space-separated, the last three in Base64. The key is PBKDF2 over a password.
 */
object Sealed {
    /**
     * plain null with damaged false means the envelope parsed but decryption failed; damaged true
     * means it never parsed at all.
     */
    class Opened(val plain: ByteArray?, val damaged: Boolean)

    /**
     * Caches the last derived key together with its salt, password and iterations,
     * so the key is not derived again for the same password and iterations.
     */
    class KeyCache {
        private var pw: String? = null
        private var rounds = 0
        private var salt: ByteArray? = null
        private var key: SecretKeySpec? = null

        @Synchronized
        internal fun get(password: String, iterations: Int): Pair<ByteArray, SecretKeySpec>? {
            val s = salt
            val k = key
            return if (s != null && k != null && pw == password && rounds == iterations) s to k else null
        }

        @Synchronized
        internal fun put(password: String, iterations: Int, s: ByteArray, k: SecretKeySpec) {
            this.pw = password; this.rounds = iterations; this.salt = s; this.key = k
        }

        @Synchronized
        fun clear() { pw = null; salt = null; key = null }
    }

    fun seal(tag: String, plain: ByteArray, password: String, iterations: Int = DEFAULT_ITERATIONS, cache: KeyCache? = null): String {
        val cached = cache?.get(password, iterations)
        // On a cache hit the salt is reused across seals, so only the fresh 12-byte random IV
        // keeps each ciphertext distinct; a key is derived only on a miss.
        val salt = cached?.first ?: BwCrypto.random(16)
        val iv = BwCrypto.random(12)
        val k = cached?.second ?: key(password, salt, iterations).also { cache?.put(password, iterations, salt, it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, k, GCMParameterSpec(128, iv)) }
        return "$tag ${BwCrypto.b64(salt)} ${BwCrypto.b64(iv)} ${BwCrypto.b64(c.doFinal(plain))}"
    }

    /** damaged = the text is not this tag's envelope; plain == null = wrong key or tampered. */
    fun open(tag: String, text: String, password: String, iterations: Int = DEFAULT_ITERATIONS, cache: KeyCache? = null): Opened {
        // Splitting on single spaces means doubled or extra spaces give the wrong word count or an
        // empty word, which fails to decode and reports damaged.
        val words = text.trim().split(' ')
        val parts = try {
            if (words.size == 4 && words[0] == tag) {
                Triple(BwCrypto.unb64(words[1]), BwCrypto.unb64(words[2]), BwCrypto.unb64(words[3]))
            } else null
        } catch (e: Exception) { null } ?: return Opened(null, true)
        return try {
            // open never reads the cache, so every call derives its key and adds one to
            // derivations.
            val k = key(password, parts.first, iterations)
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, parts.second))
            }
            // The key is cached only after GCM has verified the 128-bit tag, so a wrong password
            // never replaces the cached entry.
            Opened(c.doFinal(parts.third), false).also { cache?.put(password, iterations, parts.first, k) }
        } catch (e: Exception) { Opened(null, false) } // wrong key or tampered
    }

    /** Number of PBKDF2 key derivations this process performed. */
    val derivations = AtomicInteger()

    private fun key(pw: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        derivations.incrementAndGet()
        return SecretKeySpec(BwCrypto.pbkdf2(pw.toByteArray(), salt, iterations), "AES")
    }

    /** True when the text is this tag's envelope, even if it will fail to open. */
    fun looksLike(tag: String, text: String): Boolean {
        val parts = text.trim().split(' ')
        // No Base64 decoding happens here, so a text that passes this check can still come back
        // damaged from open.
        return parts.size == 4 && parts[0] == tag && parts.drop(1).all { it.isNotEmpty() }
    }
}
