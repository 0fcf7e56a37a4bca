package org.zalvotix.admin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.server.Minisign

/** A key and signature made with minisign 0.11 (`minisign -S -t "file:SHA256SUMS"`). */
class MinisignTest {
    private val pub = "RWSXbP1yNj1vuw4ZXWMNaPKh1vkgyQnq2nhOqSYNGI3DCTfG1wEaikoq"
    private val sums = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855  lib/app/ZalvoTix.jar\n"
    private val sig = """
        untrusted comment: signature from minisign secret key
        RUSXbP1yNj1vu6zfSCeJ/4QpJ4o3BtuLTq/4Vvvyf2jUp070eXEF8yB9kAwiNnPthjW/+lVVTFgIGXosNTPGgfHplphaT6N73gs=
        trusted comment: file:SHA256SUMS
        Yjn+EJ7P59Ifi6cFT0XvH9IbS4Lb0CvapR+8CuOmvXumu73t8QtCXRNsvFZasi7ZLc7QJIzTHi7yPV2hxXVtBA==
    """.trimIndent()

    @Test
    fun acceptsTheSignedFile() {
        val r = Minisign.verify(JvmCrypto, sums.toByteArray(), sig, pub)
        assertEquals("file:SHA256SUMS", (r as Minisign.Result.Good).trustedComment)
    }

    @Test
    fun refusesAChangedFileOrComment() {
        assertTrue(Minisign.verify(JvmCrypto, sums.replace("e3b0", "e3b1").toByteArray(), sig, pub) is Minisign.Result.Bad)
        assertTrue(Minisign.verify(JvmCrypto, sums.toByteArray(), sig.replace("file:SHA256SUMS", "file:other"), pub) is Minisign.Result.Bad)
        assertTrue(Minisign.verify(JvmCrypto, sums.toByteArray(), sig, "RWSgRrjgcCBw+Jhk2kIOSesRMIHxEBk4BUddI35QB/9FDPxNUyVvf+qO") is Minisign.Result.Bad)
    }
}
