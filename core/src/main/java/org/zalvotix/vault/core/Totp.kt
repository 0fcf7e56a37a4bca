package org.zalvotix.vault.core

import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * RFC 6238 time-based one-time passwords.
 *
 * Two forms of key are accepted: the bare base32 secret or the full
 * `otpauth://totp/...` URI. Defaults are SHA-1 / 6 digits / 30 s; the URI may
 * name SHA-256 or SHA-512, 6 to 8 digits, or another period.
 */
class Totp private constructor(
    private val secret: ByteArray,
    val algorithm: String,
    val digits: Int,
    val period: Int,
) {
    /** The code for the step containing [epochSeconds]. */
    fun code(epochSeconds: Long): String =
        hotp(secret, Math.floorDiv(epochSeconds, period.toLong()), algorithm, digits)

    /** Seconds until the code changes. */
    fun secondsLeft(epochSeconds: Long): Int = period - Math.floorMod(epochSeconds, period.toLong()).toInt()

    companion object {
        /**
         * Accept a bare base32 secret, an `otpauth://totp/` URI, or anything else.
         * Null means "not a TOTP key we understand".
         */
        fun parse(key: String): Totp? {
            val t = key.trim()
            if (t.isEmpty()) return null
            if (t.startsWith("otpauth://", ignoreCase = true)) {
                val rest = t.substringAfter("://")
                if (!rest.substringBefore('/').equals("totp", ignoreCase = true)) return null
                // The query runs from '?' to any fragment; with no '?' it is empty, so there is no
                // secret and parse returns null.
                val query = rest.substringAfter('?', "").substringBefore('#')
                // Keys are lowercased so SECRET and secret both match; pieces without '=' are
                // skipped, and a repeated key keeps its last value.
                val params = query.split('&').filter { '=' in it }.associate {
                    decode(it.substringBefore('=')).lowercase(Locale.ROOT) to decode(it.substringAfter('='))
                }
                val secret = params["secret"]?.let(::base32) ?: return null
                val algorithm = when ((params["algorithm"] ?: "SHA1").uppercase(Locale.ROOT)) {
                    "SHA1" -> "HmacSHA1"
                    "SHA256" -> "HmacSHA256"
                    "SHA512" -> "HmacSHA512"
                    else -> return null
                }
                // An out-of-range or non-numeric value rejects the whole key instead of falling
                // back to the default.
                val digits = (params["digits"] ?: "6").toIntOrNull()?.takeIf { it in 6..8 } ?: return null
                val period = (params["period"] ?: "30").toIntOrNull()?.takeIf { it in 1..3600 } ?: return null
                return Totp(secret, algorithm, digits, period)
            }
            if ("://" in t) return null // any other scheme is not understood
            return Totp(base32(t) ?: return null, "HmacSHA1", 6, 30)
        }

        /** RFC 4226 dynamic truncation; digests are at least 20 bytes long, so
         *  the slice can never run off the end. */
        fun hotp(secret: ByteArray, counter: Long, algorithm: String = "HmacSHA1", digits: Int = 6): String {
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(secret, algorithm))
            // The counter as 8 big-endian bytes, most significant first.
            val msg = ByteArray(8) { (counter ushr (8 * (7 - it))).toByte() }
            val h = mac.doFinal(msg)
            // The low nibble of the last byte gives an offset of 0..15, so off + 3 is at most 18,
            // inside even a 20-byte SHA-1 digest.
            val off = (h[h.size - 1].toInt() and 0x0f)
            // Masking the top bit leaves a 31-bit value that is never negative before the modulo.
            val bin = (h[off].toInt() and 0x7f shl 24) or
                (h[off + 1].toInt() and 0xff shl 16) or
                (h[off + 2].toInt() and 0xff shl 8) or
                (h[off + 3].toInt() and 0xff)
            // 10^digits is at most 10^8 for the 6..8 digits parse allows, which fits in an Int.
            var mod = 1
            repeat(digits) { mod *= 10 }
            // With 6 digits, bin 1284755224 gives "755224", and a remainder of 42 is padded to
            // "000042".
            return (bin % mod).toString().padStart(digits, '0')
        }

        /** RFC 4648 base32, the alphabet authenticator secrets are written in.
         *  Spaces, hyphens, lowercase and padding are all tolerated; null on any
         *  other character or on an input shorter than 8 characters. */
        fun base32(s: String): ByteArray? {
            val clean = s.uppercase(Locale.ROOT).filterNot { it == ' ' || it == '-' || it == '=' }
            if (clean.length < 8) return null // 40 bits; no real secret is shorter
            var buffer = 0
            var bits = 0
            val out = ByteArrayOutputStream()
            for (c in clean) {
                val v = when (c) {
                    in 'A'..'Z' -> c - 'A'
                    in '2'..'7' -> c - '2' + 26
                    else -> return null
                }
                // Older bits shift out of the Int harmlessly, because at most 12 unread bits are
                // ever kept.
                buffer = buffer shl 5 or v
                bits += 5
                if (bits >= 8) {
                    bits -= 8
                    out.write(buffer shr bits and 0xff)
                }
            }
            // Leftover bits under 8 are dropped; for example, 8 characters give 40 bits, exactly 5
            // bytes.
            return out.toByteArray().takeIf { it.isNotEmpty() }
        }

        private fun decode(s: String): String =
            try {
                // This also turns '+' into a space; a malformed percent escape throws, and the raw
                // text is kept.
                URLDecoder.decode(s, "UTF-8")
            } catch (e: Exception) {
                s
            }
    }
}
