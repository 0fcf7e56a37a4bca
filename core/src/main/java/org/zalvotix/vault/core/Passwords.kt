package org.zalvotix.vault.core

object Passwords {
    enum class Strength { WEAK, STRONG }

    // Utan lättförväxlade tecken (l, I, O, 0, 1).
    private const val ALPHABET = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Slumpat lösenord på 24 tecken ur [ALPHABET]. */
    fun strong(): String {
        // One random byte per character, reduced modulo the alphabet length.
        val b = BwCrypto.random(24)
        return CharArray(24) { ALPHABET[(b[it].toInt() and 0xff) % ALPHABET.length] }.concatToString()
    }

    /**
     * Bedömer lösenordet som starkt eller svagt: 16 tecken räcker, annars krävs
     * 12 tecken med minst en bokstav och versaler, siffror eller symboler.
     */
    fun strength(p: String): Strength = when {
        // 16 or more characters pass regardless of character classes.
        p.length >= 16 -> Strength.STRONG
        // E.g. "abcdefghij1k" passes (12 chars, letter, digit); "abcdefghijkm" fails.
        listOf(p.any { it.isUpperCase() }, p.any { it.isDigit() }, p.any { !it.isLetterOrDigit() })
            .count { it } >= 1 && p.length >= 12 && p.any { it.isLowerCase() || it.isUpperCase() } -> Strength.STRONG
        else -> Strength.WEAK
    }

    /** Varför lösenordet är svagt -- null om det är starkt. */
    fun why(p: String): String? = if (strength(p) == Strength.STRONG) null
        else "Use at least 16 characters, or 12 with capitals, digits or symbols"
}
