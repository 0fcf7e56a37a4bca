package org.zalvotix.vault.core

import java.security.MessageDigest
import java.util.Base64

/**
 * Reads the comment and the fingerprint from OpenSSH keys.
 *
 * The format: `openssh-key-v1\0` + ciphername + kdfname + kdfdata + number of keys
 * + public keys, then the private block (we only read unencrypted ones,
 * `none`).
 */
object OpenSshKey {
    /** The comment from a private key in OpenSSH format, or null. */
    fun comment(pem: String): String? = try {
        // Drops the PEM armor lines; the MIME decoder tolerates the remaining line breaks.
        val b64 = pem.lines().filter { !it.startsWith("-----") }.joinToString("").trim()
        val d = Base64.getMimeDecoder().decode(b64)
        // One-element array so readStr and readU32 can advance a shared offset.
        val p = intArrayOf(0)
        val magic = "openssh-key-v1\u0000".toByteArray()
        // Short or malformed input throws here or later; the catch turns any failure into null.
        require(d.copyOfRange(0, magic.size).contentEquals(magic))
        p[0] = magic.size
        val cipher = String(readStr(p, d)) // "none" when the key is not password-protected
        readStr(p, d) // kdfname
        readStr(p, d) // kdfdata
        if (cipher != "none") return null  // encrypted -- can't read the comment without the password
        val n = readU32(d, p)
        repeat(n) { readStr(p, d) } // public keys
        val pd = readStr(p, d)
        p[0] = 0
        // In the private block, in order: checkint, checkint, key type,
        // the key type's fields, comment, then padding.
        val q = intArrayOf(0)
        // Big-endian u32 like readU32, but reading the private block at offset q.
        fun pu32(): Int = ((pd[q[0]].toInt()and 0xff) shl 24) or ((pd[q[0]+1].toInt()and 0xff) shl 16) or ((pd[q[0]+2].toInt()and 0xff) shl 8) or (pd[q[0]+3].toInt()and 0xff).also { q[0] += 4 }
        fun pstr(): ByteArray { val l = pu32(); require(l >= 0 && q[0] + l <= pd.size); return pd.copyOfRange(q[0], q[0] + l).also { q[0] += l } }
        // Skips both checkint values.
        pu32(); pu32()
        val type = String(pstr())
        // Fields to skip before the comment, e.g. ssh-rsa: n, e, d, iqmp, p, q; unknown types give
        // null.
        val fields = when { type == "ssh-ed25519" -> 2; type.startsWith("ecdsa-") -> 3; type == "ssh-rsa" -> 6; type == "ssh-dss" -> 5; else -> return null }
        repeat(fields) { pstr() }
        // A blank comment yields null.
        String(pstr()).takeIf { it.isNotBlank() }
    } catch (_: Exception) { null }

    /** OpenSSH-style fingerprint: SHA256:<unpadded base64>. null if the line can't be parsed. */
    fun fingerprint(publicLine: String): String? = try {
        // Expects "type base64 [comment]"; a missing second token throws and yields null.
        val blob = Base64.getDecoder().decode(publicLine.trim().split(Regex("\\s+"))[1])
        val h = MessageDigest.getInstance("SHA-256").digest(blob)
        "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(h)
    } catch (_: Exception) { null }

    private fun readU32(d: ByteArray, p: IntArray): Int =
        ((d[p[0]].toInt() and 0xff) shl 24) or ((d[p[0] + 1].toInt() and 0xff) shl 16) or
            ((d[p[0] + 2].toInt() and 0xff) shl 8) or (d[p[0] + 3].toInt() and 0xff)
            .also { p[0] += 4 }

    private fun readStr(p: IntArray, d: ByteArray): ByteArray {
        // A length with the top bit set reads negative and is rejected, as is one past the end.
        val n = readU32(d, p); require(n >= 0 && p[0] + n <= d.size)
        return d.copyOfRange(p[0], p[0] + n).also { p[0] += n }
    }
}
