package org.zalvotix.vault.core

import java.math.BigInteger
import java.security.MessageDigest

/**
 * A phrase derived from an account's public key and user id, so it needs no network.
 */
object KeyPhrase {
    // loaded on first use, so merely linking this code never pays for the wordlist
    private val WORDS: List<String> by lazy {
        val words = KeyPhrase::class.java
            .getResourceAsStream("/org/zalvotix/vault/core/eff-large-wordlist.txt")
            ?.reader(Charsets.UTF_8)?.readLines()
            ?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: throw IllegalStateException("word list missing")
        // The size is pinned because any other size would map the same key to different words.
        if (words.size != 7776) throw IllegalStateException("word list has ${words.size} words")
        words
    }

    /** The five words for the key phrase of an account. */
    fun of(userId: String, publicKeyB64: String): List<String> {
        val digest = MessageDigest.getInstance("SHA-256").digest(BwCrypto.unb64(publicKeyB64))
        // The hash-and-expand step yields a 256-bit number, and five base-7776 digits use about 65
        // bits of it.
        var n = BigInteger(1, BwCrypto.hkdfExpand(digest, userId.toByteArray(Charsets.UTF_8), 32))
        val base = BigInteger.valueOf(WORDS.size.toLong())
        // Each word is the next base-7776 digit, least significant first.
        return (0 until 5).map {
            val qr = n.divideAndRemainder(base)
            n = qr[0]
            WORDS[qr[1].toInt()]
        }
    }
}
