/*
 * Supplies the two primitives Minisign.verify needs, BLAKE2b-512 hashing and Ed25519 checking,
 * through Bouncy Castle.
 */
package org.zalvotix.admin.platform

import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.zalvotix.admin.server.Minisign

/** [Minisign.Crypto] on the JVM, through Bouncy Castle. */
object JvmCrypto : Minisign.Crypto {
    override fun blake2b512(data: ByteArray): ByteArray {
        val d = Blake2bDigest(512)
        d.update(data, 0, data.size)
        // A 512-bit digest fills exactly these 64 bytes.
        return ByteArray(64).also { d.doFinal(it, 0) }
    }

    /**
     * A key that isn't 32 bytes makes the parameters constructor throw, and any throw becomes
     * false here rather than an exception.
     */
    override fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = runCatching {
        val v = Ed25519Signer()
        v.init(false, Ed25519PublicKeyParameters(publicKey, 0))
        v.update(message, 0, message.size)
        v.verifySignature(signature)
    }.getOrDefault(false)
}
