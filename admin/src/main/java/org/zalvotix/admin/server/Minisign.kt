/*
 * Checks a minisign signature in two Ed25519 passes: first over the file, or its BLAKE2b-512 hash,
 * then over that signature joined to the trusted comment. The hashing and Ed25519 work go through
 * the Crypto interface, so callers pass an implementation such as JvmCrypto.
 */
package org.zalvotix.admin.server

import java.util.Base64
import org.zalvotix.admin.brand.Brand

/** Checks a minisign signature (Ed25519; "ED" signs the BLAKE2b-512 of the file) and its trusted comment. */
object Minisign {
    interface Crypto {
        fun blake2b512(data: ByteArray): ByteArray
        fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean
    }

    sealed class Result {
        class Good(val trustedComment: String) : Result()
        class Bad(val why: String) : Result()
    }

    private const val TRUSTED = "trusted comment: "

    /**
     * [signature] is the text of a `.minisig` file; [publicKey] the key's base64 line (or its
     * whole `.pub` file).
     */
    fun verify(crypto: Crypto, message: ByteArray, signature: String, publicKey: String = Brand.data.minisignKey): Result {
        // Takes the last non-comment line, so a whole .pub file works; it must decode to 42 bytes:
        // two algorithm bytes, an 8-byte key id and a 32-byte key.
        val pk = publicKey.lines().map { it.trim() }.lastOrNull { it.isNotEmpty() && !it.startsWith("untrusted comment:") }
            ?.let(::base64)?.takeIf { it.size == 42 && it[0] == 'E'.code.toByte() && it[1] == 'd'.code.toByte() }
            ?: return Result.Bad("No usable public key.")
        // Blank lines are dropped, so indexes 0 to 3 count only lines with text, and trimming CR
        // accepts files with CRLF endings.
        val lines = signature.lines().map { it.trimEnd('\r') }.filter { it.isNotBlank() }
        if (lines.size < 4 || !lines[0].startsWith("untrusted comment:") || !lines[2].startsWith(TRUSTED)) {
            return Result.Bad("Not a minisign signature.")
        }
        val sig = base64(lines[1].trim())?.takeIf { it.size == 74 } ?: return Result.Bad("Not a minisign signature.")
        val global = base64(lines[3].trim())?.takeIf { it.size == 64 } ?: return Result.Bad("Not a minisign signature.")
        // Compares the 8-byte key ids, bytes 2 to 9 of each.
        if (!sig.copyOfRange(2, 10).contentEquals(pk.copyOfRange(2, 10))) return Result.Bad("Signed with another key.")
        val signed = when (String(sig, 0, 2, Charsets.US_ASCII)) {
            "ED" -> crypto.blake2b512(message)
            "Ed" -> message
            else -> return Result.Bad("Unknown signature kind.")
        }
        val key = pk.copyOfRange(10, 42)
        val s = sig.copyOfRange(10, 74)
        if (!crypto.ed25519Verify(key, signed, s)) return Result.Bad("The signature doesn't match the file.")
        val trusted = lines[2].removePrefix(TRUSTED)
        // The second signature covers the 64 signature bytes followed by the comment text, so an
        // edited comment fails here even when the file check passed.
        if (!crypto.ed25519Verify(key, s + trusted.toByteArray(Charsets.UTF_8), global)) {
            return Result.Bad("The trusted comment was changed.")
        }
        return Result.Good(trusted)
    }

    private fun base64(s: String): ByteArray? = runCatching { Base64.getDecoder().decode(s) }.getOrNull()
}
