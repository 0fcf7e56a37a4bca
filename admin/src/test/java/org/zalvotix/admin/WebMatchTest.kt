package org.zalvotix.admin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.zalvotix.admin.web.WebMatch

class WebMatchTest {
    @Test
    fun sameSiteAndSubDomains() {
        assertTrue(WebMatch.matches("https://www.example.com/login?next=/", "example.com"))
        assertTrue(WebMatch.matches("https://example.com", "http://www.example.com/account"))
        assertTrue(WebMatch.matches("https://login.eu.example.com/", "https://example.com"))
        assertFalse(WebMatch.matches("https://example.com/", "https://login.example.com"))
        assertTrue(WebMatch.matches("https://shop.example.co.uk/", "example.co.uk"))
        assertEquals("example.co.uk", WebMatch.registrable("shop.example.co.uk"))
    }

    @Test
    fun otherSites() {
        assertFalse(WebMatch.matches("https://badexample.com/", "example.com"))
        assertFalse(WebMatch.matches("https://example.com.evil.net/", "example.com"))
        assertFalse(WebMatch.matches("https://evil.co.uk/", "co.uk"))
        // A plain-http page is signed in only on a private host the caller names.
        assertFalse(WebMatch.matches("http://example.com/", "example.com"))
        assertNull(WebMatch.pageHost("http://192.168.1.5:8080/", emptySet()))
        assertEquals("192.168.1.5", WebMatch.pageHost("http://192.168.1.5:8080/", setOf("192.168.1.5")))
        assertNull(WebMatch.pageHost("http://example.com/", setOf("example.com")))
    }

    @Test
    fun badInput() {
        for (bad in listOf("", "   ", "https://", "javascript:alert(1)", "ftp://example.com", "androidapp://org.x", "https://exa mple.com")) {
            assertNull(WebMatch.hostOf(bad), bad)
            assertFalse(WebMatch.matches(bad, "example.com"), bad)
            assertFalse(WebMatch.matches("https://example.com", bad), bad)
        }
    }
}
