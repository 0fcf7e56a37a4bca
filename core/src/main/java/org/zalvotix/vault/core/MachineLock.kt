/*
 * Seals a byte payload for the holder of an X25519 receiving key and opens it again. lock makes a
 * one-use key pair, agrees a shared secret with the receiving key, derives an AES key through key,
 * and encrypts with AES-GCM under the caller's aad. The result is five space-separated fields.
 * open parses those fields, repeats the agreement from the private side and decrypts, so both
 * calls must be given identical aad bytes, normally built by aad.
 */
package org.zalvotix.vault.core

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * The sealed-box lock v1: a fresh X25519 key each time,
 * HKDF-SHA256 over eph_pub || box_pub, 12-byte IV, 16-byte tag after the
 * ciphertext.
 */
object MachineLock {
    const val TAG = "LVM1"
    private const val ALG = "x25519-hkdf-aesgcm"
    private val INFO = "ElbeRia machine read v1".encodeToByteArray()
    private val rnd = SecureRandom()

    /**
     * Joins five '|'-separated fields; with the default question the text ends in '|', e.g.
     * machine "m1", subject "index" gives "LVM1|m1|<word>|index|".
     */
    fun aad(machineId: String, purpose: LockPurpose, subject: String, question: String = "") =
        "$TAG|$machineId|${purpose.word}|$subject|$question".encodeToByteArray()

    /**
     * The salt is ephPub followed by boxPub (64 bytes), so the 32-byte AES-256 key is bound to
     * both public keys; lock and open must concatenate them in this same order or the tag check
     * fails.
     */
    private fun key(shared: ByteArray, ephPub: ByteArray, boxPub: ByteArray): ByteArray {
        val kdf = HKDFBytesGenerator(SHA256Digest())
        kdf.init(HKDFParameters(shared, ephPub + boxPub, INFO))
        val k = ByteArray(32)
        kdf.generateBytes(k, 0, 32)
        return k
    }

    /**
     * Each call draws a fresh ephemeral key and a fresh IV, so locking the same plaintext twice
     * yields different text; the output is TAG, ALG, then base64 of ephPub, iv and
     * ciphertext-with-tag.
     */
    fun lock(plain: ByteArray, boxPub: ByteArray, aad: ByteArray): String {
        if (boxPub.size != 32) throw IllegalArgumentException("not a receiving key")
        val eph = X25519PrivateKeyParameters(rnd)
        val ephPub = eph.generatePublicKey().encoded
        val shared = ByteArray(32)
        X25519Agreement().apply { init(eph) }
            .calculateAgreement(X25519PublicKeyParameters(boxPub, 0), shared, 0)
        if (shared.all { it == 0.toByte() })
            throw MachineLockError("not a usable receiving key")
        val iv = ByteArray(12).also(rnd::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE,
            SecretKeySpec(key(shared, ephPub, boxPub), "AES"),
            GCMParameterSpec(128, iv))
        c.updateAAD(aad)
        // Cipher.doFinal gives ct || tag already.
        return listOf(TAG, ALG, BwCrypto.b64(ephPub), BwCrypto.b64(iv),
            BwCrypto.b64(c.doFinal(plain))).joinToString(" ")
    }

    /** Returns the plaintext, or throws [MachineLockError]. */
    fun open(text: String, box: X25519PrivateKeyParameters, aad: ByteArray): ByteArray {
        // Splitting on a single space means a doubled space adds an empty field, making the count
        // six and rejecting the text.
        val p = text.trim().split(' ')
        if (p.size != 5 || p[0] != TAG || p[1] != ALG) throw MachineLockError("not a machine lock")
        val ephPub = try { BwCrypto.unb64(p[2]) } catch (_: IllegalArgumentException) {
            throw MachineLockError("not a machine lock")
        }
        val iv = try { BwCrypto.unb64(p[3]) } catch (_: IllegalArgumentException) {
            throw MachineLockError("not a machine lock")
        }
        val ct = try { BwCrypto.unb64(p[4]) } catch (_: IllegalArgumentException) {
            throw MachineLockError("not a machine lock")
        }
        // An empty plaintext still gives 16 bytes of ciphertext (the tag alone), so anything
        // shorter cannot be a lock.
        if (ephPub.size != 32 || iv.size != 12 || ct.size < 16)
            throw MachineLockError("not a machine lock")
        val shared = ByteArray(32)
        X25519Agreement().apply { init(box) }
            .calculateAgreement(X25519PublicKeyParameters(ephPub, 0), shared, 0)
        // The receiving public key is recomputed from the private key so the HKDF salt matches the
        // one lock built from the public half.
        val boxPub = box.generatePublicKey().encoded
        // AES-GCM raises a GeneralSecurityException on a tag mismatch, which is turned into one
        // human-readable error.
        return try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE,
                SecretKeySpec(key(shared, ephPub, boxPub), "AES"),
                GCMParameterSpec(128, iv))
            c.updateAAD(aad)
            c.doFinal(ct)
        } catch (_: GeneralSecurityException) {
            // Wrong machine, changed aad, or bit-rot - not worth saying which.
            throw MachineLockError("this was not locked for this machine, or it was changed")
        }
    }
}
