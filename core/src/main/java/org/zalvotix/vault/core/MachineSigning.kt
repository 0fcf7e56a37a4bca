package org.zalvotix.vault.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import kotlin.text.Charsets

/** Builds and signs the request-signing header. */
object MachineSigning {

    /** The exact text that gets signed. */
    fun text(method: String, path: String, t: Long, nonce: String, body: ByteArray): ByteArray {
        val bodyHashHex = MessageDigest.getInstance("SHA-256").digest(body)
            .joinToString("") { "%02x".format(it) }
        // Method is uppercased, so "get" and "GET" sign the same; reordering fields or changing
        // the LVM1 prefix changes every signature.
        return listOf("LVM1", method.uppercase(), path, t.toString(), nonce, bodyHashHex)
            .joinToString("\n")
            .toByteArray(Charsets.UTF_8)
    }

    /** Build the signed header value; `t` and `nonce` default to now and a random nonce. */
    fun header(
        machineId: String,
        keys: MachineKeys,
        method: String,
        path: String,
        body: ByteArray,
        t: Long = System.currentTimeMillis(),
        nonce: String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(18).also { SecureRandom().nextBytes(it) }),
    ): String {
        val sig = keys.signText(text(method, path, t, nonce, body))
        // The default nonce is 18 random bytes, which encode to exactly 24 unpadded URL-safe
        // base64 characters.
        return "LVM1 id=$machineId, t=$t, n=$nonce, s=${BwCrypto.b64(sig)}"
    }
}
