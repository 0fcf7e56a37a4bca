package org.zalvotix.vault.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Bitwarden's vault cryptography.
 *
 *   master key  = PBKDF2-SHA256(password, lowercased email, iterations, 32)
 *                 or Argon2id(password, SHA-256(lowercased email), iterations, memory*1024,
 *                 parallelism, 32); the master password hash the server verifies is then a *single*
 *                 PBKDF2 round over the password keyed by the master key, base64'd
 *   stretched   = HKDF-Expand(master, "enc", 32) ‖ HKDF-Expand(master, "mac", 32)
 *   EncString 2 = "2." + iv + "|" + ciphertext + "|" + hmac, base64; MAC = HMAC-SHA256 over iv‖ct
 */
object BwCrypto {
    private val rnd = SecureRandom()
    private val enc = java.util.Base64.getEncoder()
    private val dec = java.util.Base64.getDecoder()

    fun b64(b: ByteArray): String = enc.encodeToString(b)
    fun unb64(s: String): ByteArray = dec.decode(s)
    fun random(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }

    // -- HMAC-SHA256 (MAC check + HKDF) --
    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(key, "HmacSHA256"))
        parts.forEach { m.update(it) }
        return m.doFinal()
    }

    // -- PBKDF2-SHA256 --
    // Used for the PBKDF2 master key and for the master-password hash, which is a single PBKDF2
    // round over the password keyed by the master key.
    fun pbkdf2(password: ByteArray, salt: ByteArray, iterations: Int, length: Int = 32): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(password, "HmacSHA256"))
        val out = ByteArray(length)
        var off = 0
        var block = 1
        while (off < length) {
            m.update(salt)
            // The block index is appended as a 4-byte big-endian integer, starting at 1.
            m.update(byteArrayOf((block ushr 24).toByte(), (block ushr 16).toByte(), (block ushr 8).toByte(), block.toByte()))
            // doFinal resets the Mac but keeps its key, so the same instance serves every round
            // and block.
            var u = m.doFinal()
            val t = u.copyOf()
            // U1 is already in t, so only iterations - 1 more rounds run. With iterations = 1, as
            // in loginHash, the result is just U1.
            repeat(iterations - 1) {
                u = m.doFinal(u)
                for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
            }
            // SHA-256 yields 32 bytes, so the default length of 32 needs exactly one block.
            val n = minOf(t.size, length - off)
            System.arraycopy(t, 0, out, off, n)
            off += n
            block++
        }
        return out
    }

    /**
     * Argon2id (v1.3), with an optional secret and associated data. An OutOfMemoryError is surfaced
     * as [UnsupportedKdf] by [masterKey].
     */
    fun argon2id(
        password: ByteArray, salt: ByteArray, iterations: Int, memoryKiB: Int, parallelism: Int, length: Int = 32,
        secret: ByteArray? = null, associated: ByteArray? = null
    ): ByteArray {
        val b = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(iterations)
            .withMemoryAsKB(memoryKiB)
            .withParallelism(parallelism)
            .withSalt(salt)
        secret?.let { b.withSecret(it) }
        associated?.let { b.withAdditional(it) }
        val g = Argon2BytesGenerator()
        g.init(b.build())
        val out = ByteArray(length)
        g.generateBytes(password, out, 0, length)
        return out
    }

    // -- HKDF-Expand-only (PRK is already uniform) --
    fun hkdfExpand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        val out = ByteArray(length)
        var t = ByteArray(0)
        var off = 0
        var i = 1
        while (off < length) {
            // Each block is T(i) = HMAC(prk, T(i-1) ‖ info ‖ i), with i as a single byte. For the
            // 32-byte outputs used here, only T(1) = HMAC(prk, info ‖ 0x01) is computed.
            t = hmac(prk, t, info, byteArrayOf(i.toByte()))
            val n = minOf(t.size, length - off)
            System.arraycopy(t, 0, out, off, n)
            off += n
            i++
        }
        return out
    }

    /** The PBKDF2 master key for the given iteration count. */
    fun masterKey(password: String, email: String, iterations: Int) =
        masterKey(password, email, Kdf.pbkdf2(iterations))

    /**
     * KDF-aware master key. PBKDF2 salts with the lowercased email; Argon2id uses `SHA-256(lowercased
     * email)` as the salt and `memory*1024` KiB of memory. An OutOfMemoryError becomes [UnsupportedKdf].
     */
    fun masterKey(password: String, email: String, kdf: Kdf): ByteArray {
        // Parameters are checked before any costly derivation starts.
        kdf.check()
        val pw = password.toByteArray(Charsets.UTF_8)
        // Trimming and lowercasing make the salt, and so the key, the same however the email was
        // typed. Kotlin's lowercase() does not depend on the device locale.
        val mail = email.trim().lowercase().toByteArray(Charsets.UTF_8)
        return if (kdf.type == 1) {
            try {
                // Hashing gives a fixed 32-byte salt whatever the email's length.
                val salt = MessageDigest.getInstance("SHA-256").digest(mail)
                // Memory is passed to Argon2 in KiB: 64 MiB becomes 65536 KiB.
                argon2id(pw, salt, kdf.iterations, kdf.memoryMiB * 1024, kdf.parallelism)
            } catch (e: OutOfMemoryError) {
                throw UnsupportedKdf("This device does not have enough memory to open this vault")
            }
        } else {
            pbkdf2(pw, mail, kdf.iterations)
        }
    }

    /** The login "password": a single PBKDF2 round of the password keyed by the master key. */
    fun loginHash(masterKey: ByteArray, password: String): String =
        b64(pbkdf2(masterKey, password.toByteArray(Charsets.UTF_8), 1))

    /** Stretch a master key into its (enc, mac) user key. */
    fun stretch(masterKey: ByteArray): UserKey =
        UserKey(hkdfExpand(masterKey, "enc".toByteArray(), 32) + hkdfExpand(masterKey, "mac".toByteArray(), 32))

    // -- a fresh user key + RSA keypair --
    /** A brand-new random 64-byte user key. */
    fun newUserKey(): UserKey = UserKey(random(64))

    /** A fresh 2048-bit RSA keypair: the public key (base64 SPKI) and the private key protected
     *  under [userKey] as a type-2 EncString of the PKCS#8 DER. */
    fun newRsaKeys(userKey: UserKey): Pair<String, String> {
        val gen = java.security.KeyPairGenerator.getInstance("RSA")
        gen.initialize(2048)
        val kp = gen.generateKeyPair()
        val pub = b64(kp.public.encoded)
        // The PKCS#8 private key is stored as a type-2 EncString under the user key.
        val prv = encrypt(kp.private.encoded, userKey)
        return pub to prv
    }

    // -- EncString type 2 --
    fun encrypt(plain: ByteArray, key: UserKey, iv: ByteArray = random(16)): String {
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.enc, "AES"), IvParameterSpec(iv))
        // PKCS5 padding rounds up to the next 16 bytes, so a 64-byte user key gives 80 bytes of
        // ciphertext.
        val ct = c.doFinal(plain)
        // The MAC covers the IV and ciphertext in this order, which decrypt must reproduce.
        val mac = hmac(key.mac, iv, ct)
        return "2.${b64(iv)}|${b64(ct)}|${b64(mac)}"
    }

    fun encrypt(text: String, key: UserKey): String = encrypt(text.toByteArray(Charsets.UTF_8), key)

    fun decrypt(enc: String, key: UserKey): ByteArray {
        if (!enc.startsWith("2.")) throw BadKeyException("not an EncString of type 2")
        // Base64 never contains '|', so a well-formed string splits into exactly three parts.
        val p = enc.substring(2).split('|')
        if (p.size != 3) throw BadKeyException("malformed EncString")
        val iv = unb64(p[0]); val ct = unb64(p[1]); val mac = unb64(p[2])
        // The MAC is checked before any AES work, so a wrong key or altered string fails here with
        // BadKeyException and never reaches padding removal. MessageDigest.isEqual compares
        // without stopping at the first differing byte.
        if (!MessageDigest.isEqual(mac, hmac(key.mac, iv, ct))) throw BadKeyException()
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.enc, "AES"), IvParameterSpec(iv))
        return c.doFinal(ct)
    }

    fun decryptText(enc: String, key: UserKey) = String(decrypt(enc, key), Charsets.UTF_8)

    /** RSA-OAEP decrypt (EncString type 3: SHA-256, type 4: SHA-1) with the unwrapped PKCS#8 private key. */
    fun rsaDecrypt(enc: String, privateKeyPkcs8: ByteArray): ByteArray {
        val dot = enc.indexOf('.')
        // A result below 1 rejects both a missing dot (-1) and an empty type prefix (0).
        if (dot < 1) throw BadKeyException("malformed EncString")
        val t = enc.substring(0, dot)
        if (t !in setOf("3", "4")) throw BadKeyException("not an RSA EncString")
        val priv = java.security.KeyFactory.getInstance("RSA")
            .generatePrivate(java.security.spec.PKCS8EncodedKeySpec(privateKeyPkcs8))
        val c = Cipher.getInstance(if (t == "3") "RSA/ECB/OAEPPadding" else "RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        if (t == "3") c.init(Cipher.DECRYPT_MODE, priv,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        else c.init(Cipher.DECRYPT_MODE, priv)
        // Only the first '|'-separated part is decrypted; any later parts are ignored.
        return c.doFinal(unb64(enc.substring(dot + 1).substringBefore('|')))
    }

    // -- EncString type 4: RSA-OAEP-SHA1 encrypt with an RSA public key --
    fun rsaEncrypt(plain: ByteArray, publicKeySpkiB64: String): String {
        val pub = java.security.KeyFactory.getInstance("RSA")
            .generatePublic(java.security.spec.X509EncodedKeySpec(unb64(publicKeySpkiB64)))
        val c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        c.init(Cipher.ENCRYPT_MODE, pub)
        return "4.${b64(c.doFinal(plain))}"
    }

    // -- the base64 public key of a DER PKCS#8 private key --
    fun publicKeyOf(privateKeyPkcs8: ByteArray): String {
        val kf = java.security.KeyFactory.getInstance("RSA")
        val priv = kf.generatePrivate(java.security.spec.PKCS8EncodedKeySpec(privateKeyPkcs8))
        // A non-CRT private key fails this cast with ClassCastException.
        val crt = priv as java.security.interfaces.RSAPrivateCrtKey
        val pub = kf.generatePublic(java.security.spec.RSAPublicKeySpec(crt.modulus, crt.publicExponent))
        return b64(pub.encoded)
    }

    // -- wrap/unwrap the 64-byte user key under the stretched master key --
    fun wrapUserKey(userKey: UserKey, masterKey: ByteArray): String =
        encrypt(userKey.bytes, stretch(masterKey))

    fun unwrapUserKey(wrapped: String, masterKey: ByteArray): UserKey {
        val decrypted = decrypt(wrapped, stretch(masterKey))   // throws BadKeyException on a MAC failure
        return UserKey(decrypted)
    }
}
