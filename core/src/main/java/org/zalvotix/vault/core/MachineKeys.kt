/*
 * Signs bytes with the machine's private signing key, checks signatures against a given public
 * key, and names a key pair by a short fingerprint of both public keys.
 */
package org.zalvotix.vault.core

import java.security.MessageDigest
import java.security.SecureRandom

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Machine keys on Curve25519 (Ed25519 for signing, X25519 for encryption). */
class MachineKeys(val sign: Ed25519PrivateKeyParameters, val box: X25519PrivateKeyParameters) {
    /**
     * Public keys are derived again on every read rather than stored.
     */
    val signPub: ByteArray get() = sign.generatePublicKey().encoded
    val boxPub: ByteArray get() = box.generatePublicKey().encoded
    val fingerprint: String get() = fingerprint(signPub, boxPub)

    override fun toString(): String = "MachineKeys($fingerprint)"

    fun signText(text: ByteArray): ByteArray {
        val s = Ed25519Signer(); s.init(true, sign); s.update(text, 0, text.size)
        return s.generateSignature()
    }

    companion object {
        fun generate(rnd: SecureRandom = SecureRandom()) =
            MachineKeys(Ed25519PrivateKeyParameters(rnd), X25519PrivateKeyParameters(rnd))

        /**
         * Hashes signPub and then boxPub with SHA-256 and keeps the first 16 bytes as 32 uppercase
         * hex digits. These are split into eight groups of four joined by hyphens, giving 39
         * characters.
         */
        fun fingerprint(signPub: ByteArray, boxPub: ByteArray): String {
            val d = MessageDigest.getInstance("SHA-256")
            d.update(signPub); d.update(boxPub)
            return d.digest().take(16)
                .joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
        }

        fun verify(signPub: ByteArray, text: ByteArray, sig: ByteArray): Boolean {
            // Reads a 32-byte public key from offset 0 of signPub, and a signature that does not
            // match gives false.
            val v = Ed25519Signer(); v.init(false, Ed25519PublicKeyParameters(signPub, 0)); v.update(text, 0, text.size)
            return v.verifySignature(sig)
        }
    }
}
