package org.zalvotix.vault.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GeneratorsTest {
    @Test
    fun generator() {
        val p = Generator.characters(20, symbols = true)
        assertEquals(20, p.length)
        assertTrue(p.any { it.isUpperCase() } && p.any { it.isLowerCase() } && p.any { it.isDigit() } && p.any { !it.isLetterOrDigit() })
        assertEquals(4, Generator.characters(2, symbols = true).length)
        val w = Generator.words(5, separator = ".", number = true).split(".")
        assertEquals(6, w.size)
        assertTrue(w.last().toInt() in 0..99)
    }

    @Test
    fun totpRfc6238() {
        // RFC 6238 appendix B, SHA-1, secret "12345678901234567890".
        val t = Totp.parse("otpauth://totp/x?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&digits=8")!!
        assertEquals("94287082", t.code(59))
        assertEquals("07081804", t.code(1111111109))
        assertEquals("287082", Totp.parse("gezd gnbv gy3t qojq gezd gnbv gy3t qojq")!!.code(59))
        assertEquals(1, t.secondsLeft(59))
        assertNull(Totp.parse("otpauth://hotp/x?secret=GEZDGNBV"))
        assertNull(Totp.parse("otpauth://totp/x?secret=GEZDGNBV&digits=9"))
    }

    @Test
    fun keyPhrase() {
        val words = javaClass.getResourceAsStream("/org/zalvotix/vault/core/eff-large-wordlist.txt")!!.reader().readLines()
        assertEquals(7776, words.size)
        val pub = BwCrypto.b64(ByteArray(294) { it.toByte() })
        val a = KeyPhrase.of("user-1", pub)
        assertEquals(5, a.size)
        assertTrue(words.containsAll(a))
        assertEquals(a, KeyPhrase.of("user-1", pub))
        assertNotEquals(a, KeyPhrase.of("user-2", pub))
    }
}
