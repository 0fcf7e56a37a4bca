package org.zalvotix.vault.core

import java.security.MessageDigest

/**
 * The local-sync proofs.
 */
object SyncProof {
  /** The pairing proof: HMAC keyed by the base64 secret over "sync|deviceId|ts|" and the SHA-256 of sealed, as base64. */
  fun proof(secret: String, deviceId: String, ts: Long, sealed: String): String {
    // The secret must be base64. Otherwise decoding it fails here.
    val key = BwCrypto.unb64(secret)
    return BwCrypto.b64(BwCrypto.hmac(key, "sync|$deviceId|$ts|".toByteArray(),
      MessageDigest.getInstance("SHA-256").digest(sealed.toByteArray())))
  }

  /**
   * The 6-digit pairing code, derived from the SHA-256 of both nonces.
   * Returns zero-padded 6 digits.
   */
  fun code(clientNonce: String, hostNonce: String): String {
    val h = MessageDigest.getInstance("SHA-256")
      .digest("$clientNonce|$hostNonce".toByteArray())
    // The first three hash bytes form an unsigned value from 0 to 16_777_215.
    val v = ((h[0].toLong() and 0xff) shl 16) or
      ((h[1].toLong() and 0xff) shl 8) or (h[2].toLong() and 0xff)
    // For example, 16_777_215 becomes 777215.
    val d = v % 1_000_000
    // For example, 42 becomes "000042".
    return d.toString().padStart(6, '0')
  }

  /** The code as "123 456". */
  fun spaced(code: String): String = "${code.take(3)} ${code.drop(3)}"
}
