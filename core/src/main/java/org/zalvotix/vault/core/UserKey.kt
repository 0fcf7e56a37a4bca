package org.zalvotix.vault.core

/**
 * The user key once unwrapped: 64 bytes, the first half the AES-256 encryption
 * key and the second the HMAC-256 key.
 */
class UserKey(val bytes: ByteArray) {
    init {
        require(bytes.size == 64)
    }

    /**
     * Each read returns a fresh copy, so callers cannot alter bytes.
     */
    val enc: ByteArray get() = bytes.copyOfRange(0, 32)
    val mac: ByteArray get() = bytes.copyOfRange(32, 64)
}
