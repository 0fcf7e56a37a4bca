package org.zalvotix.admin.web

import java.net.URI

/**
 * Which saved sites a web page is. A saved site covers its own host and the hosts under it
 * ("example.com" covers "login.example.com"), "www." aside; an address or a private name
 * covers only itself.
 */
object WebMatch {
    /** Second-level labels under a country code that are no site of their own, as in "co.uk". */
    private val SECOND_LEVEL = setOf("co", "com", "net", "org", "gov", "edu", "ac", "or", "ne", "go", "gob", "mil", "ltd", "plc", "sch", "nom")
    private val PRIVATE_SUFFIX = listOf(".localhost", ".local", ".lan", ".internal", ".localdomain", ".home.arpa")

    /** The lower-case host of an http(s) address; a bare host reads as https. Null for any other scheme or no host. */
    fun hostOf(url: String): String? {
        val t = url.trim()
        if (t.isEmpty() || t.any { it.isWhitespace() }) return null
        val uri = runCatching { URI(if ("://" in t) t else "https://$t") }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() != "https" && uri.scheme?.lowercase() != "http") return null
        return uri.host?.lowercase()?.removeSuffix(".")?.removePrefix("[")?.removeSuffix("]")?.takeIf { it.isNotEmpty() }
    }

    /**
     * The host of a page that may be signed in: any https page, or an http page on one of
     * [privateHosts] when that host is private. Null otherwise.
     */
    fun pageHost(site: String, privateHosts: Set<String>): String? {
        val scheme = site.trim().substringBefore("://", "").lowercase()
        val h = hostOf(site) ?: return null
        return when {
            scheme == "https" -> h
            scheme == "http" && h in privateHosts && isPrivateHost(h) -> h
            else -> null
        }
    }

    /** Loopback, link-local, private and VPN (100.64/10) addresses, and names that only resolve at home. */
    fun isPrivateHost(host: String): Boolean {
        val h = host.lowercase().removeSuffix(".")
        ipv4(h)?.let { (a, b) ->
            return a == 10 || a == 127 || (a == 172 && b in 16..31) || (a == 192 && b == 168) ||
                (a == 169 && b == 254) || (a == 100 && b in 64..127)
        }
        if (':' in h) return h == "::1" || h.startsWith("fc") || h.startsWith("fd") || h.startsWith("fe8") ||
            h.startsWith("fe9") || h.startsWith("fea") || h.startsWith("feb")
        return h == "localhost" || '.' !in h || PRIVATE_SUFFIX.any { h.endsWith(it) }
    }

    /** The site part of a host: its last two labels, or three under a suffix such as "co.uk". An address stays whole. */
    fun registrable(host: String): String {
        val h = host.lowercase().removeSuffix(".")
        if (isIp(h)) return h
        val labels = h.split('.')
        val n = if (labels.size > 2 && isSuffix(labels.takeLast(2))) 3 else 2
        return labels.takeLast(n).joinToString(".")
    }

    /** Whether the page at [pageUrl] is the site [saved] (see [pageHost] for [privateHosts]). */
    fun matches(pageUrl: String, saved: String, privateHosts: Set<String> = emptySet()): Boolean {
        val p = pageHost(pageUrl, privateHosts)?.removePrefix("www.") ?: return false
        val s = hostOf(saved)?.removePrefix("www.") ?: return false
        if (p == s) return true
        if (isIp(s) || isIp(p) || isPrivateHost(s) || isSuffix(s.split('.'))) return false
        return p.endsWith(".$s")
    }

    fun matchesAny(pageUrl: String, saved: List<String>, privateHosts: Set<String> = emptySet()): Boolean =
        saved.any { matches(pageUrl, it, privateHosts) }

    private fun isSuffix(labels: List<String>): Boolean =
        labels.size < 2 || (labels.size == 2 && labels[0] in SECOND_LEVEL && labels[1].length == 2)

    private fun isIp(h: String) = ':' in h || ipv4(h) != null

    private fun ipv4(h: String): Pair<Int, Int>? {
        val parts = h.split('.')
        if (parts.size != 4) return null
        val n = parts.map { p -> p.takeIf { it.length in 1..3 && it.all(Char::isDigit) }?.toInt()?.takeIf { it <= 255 } ?: return null }
        return n[0] to n[1]
    }
}
