package org.zalvotix.vault.core

object Passwords {
    enum class Strength { WEAK, STRONG }

    // Without easily confused characters (l, I, O, 0, 1).
    private const val ALPHABET = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** A random 24-character password from [ALPHABET]. */
    fun strong(): String {
        // One random byte per character, reduced modulo the alphabet length.
        val b = BwCrypto.random(24)
        return CharArray(24) { ALPHABET[(b[it].toInt() and 0xff) % ALPHABET.length] }.concatToString()
    }

    /**
     * Rates the password as strong or weak: 16 characters are enough, otherwise it takes
     * 12 characters with at least one letter and capitals, digits or symbols.
     */
    fun strength(p: String): Strength = when {
        // 16 or more characters pass regardless of character classes.
        p.length >= 16 -> Strength.STRONG
        // E.g. "abcdefghij1k" passes (12 chars, letter, digit); "abcdefghijkm" fails.
        listOf(p.any { it.isUpperCase() }, p.any { it.isDigit() }, p.any { !it.isLetterOrDigit() })
            .count { it } >= 1 && p.length >= 12 && p.any { it.isLowerCase() || it.isUpperCase() } -> Strength.STRONG
        else -> Strength.WEAK
    }

    /** Why the password is weak -- null if it is strong. */
    fun why(p: String): String? = if (strength(p) == Strength.STRONG) null
        else "Use at least 16 characters, or 12 with capitals, digits or symbols"
}
