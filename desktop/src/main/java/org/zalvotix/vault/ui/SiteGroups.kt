package org.zalvotix.vault.ui

import androidx.compose.runtime.internal.StabilityInferred
import org.zalvotix.admin.web.WebMatch

/**
 * [Equivalent Domains] – site sets whose sign-in is shared: the bundled [BUILT_IN] families plus the
 * [EXTRA] sets (ovh).
 */
object SiteGroups {

    /**
     * Each set is deduplicated, so a domain listed twice counts once.
     */
    private fun g(vararg d: String) = d.toSet()
    /**
     * The ".com" domain is always added, e.g. country("ebay", "de") gives {"ebay.de", "ebay.com"}.
     */
    private fun country(base: String, vararg ends: String) = ends.map { "$base.$it" }.toSet() + "$base.com"

    /**
     * Extra sets (a list of domains sharing a login/SSO group). Always added to the effective groups
     * unless one of their domains is excluded.
     */
    val EXTRA: List<Set<String>> = listOf(
        g("ovh.com", "ovhcloud.com", "ovh.co.uk", "ovh.net", "ovh.ie", "ovh.de", "ovh.fr", "ovh.ca",
            "ovh.es", "ovh.it", "ovh.nl", "ovh.pl", "ovh.pt", "ovh.cz", "ovh.lt", "ovh.us",
            "ovh.com.au", "ovh.sn", "ovh.ma", "ovh.tn", "ovhcloud.net"),
    )

    /**
     * Bundled public defaults, used when no global list is given; sets with an excluded domain are dropped.
     * Declared before [DEFAULT], which is built from it.
     */
    val BUILT_IN: List<Set<String>> = listOf(
        g("google.com", "gmail.com", "googlemail.com", "youtube.com", "google.co.uk", "google.de", "google.fr", "google.ca", "google.com.au"),
        g("microsoft.com", "microsoftonline.com", "live.com", "outlook.com", "office.com", "office365.com",
            "hotmail.com", "msn.com", "windows.com", "azure.com", "xbox.com", "skype.com", "sharepoint.com",
            "onedrive.com", "bing.com"),
        g("apple.com", "icloud.com", "me.com", "mac.com"),
        country("amazon", "co.uk", "de", "fr", "it", "es", "ca", "com.au", "co.jp", "in", "nl", "com.br", "com.mx", "se", "pl", "sg") + setOf("audible.com"),
        country("ebay", "co.uk", "de", "fr", "it", "es", "ca", "com.au", "ie", "at", "ch", "nl"),
        g("paypal.com", "paypal.co.uk", "paypal.me"),
        g("facebook.com", "messenger.com", "fb.com"),
        g("yahoo.com", "ymail.com", "yahoo.co.uk", "yahoo.co.jp", "yahoo.de", "yahoo.fr", "rocketmail.com"),
        g("twitter.com", "x.com"),
        g("dropbox.com", "getdropbox.com"),
        g("adobe.com", "adobe.io", "adobelogin.com"),
        g("steampowered.com", "steamcommunity.com"),
        g("playstation.com", "sonyentertainmentnetwork.com", "sony.com"),
        g("proton.me", "protonmail.com", "protonvpn.com"),
        g("mozilla.org", "mozilla.com", "firefox.com"),
        g("atlassian.com", "atlassian.net", "bitbucket.org"),
        g("github.com", "githubassets.com"),
    )

    /** Groups in effect with no custom, global or excluded lists. */
    val DEFAULT: List<Set<String>> = effective(emptyList(), emptyList(), emptyList())

    /** Effective groups: user-custom + a published global list (if any, else the bundled built-ins), plus the
     *  [EXTRA] sets; built-in and extra sets containing an excluded domain are left out. */
    fun effective(custom: List<Set<String>>, global: List<Set<String>>, excluded: List<Set<String>>): List<Set<String>> {
        // A domain in any excluded set bans every built-in or extra set that contains it.
        val ban = excluded.flatten().toSet()
        // A non-empty global list replaces the built-ins entirely and is not filtered by
        // exclusions.
        val base = if (global.isNotEmpty()) global else BUILT_IN.filter { g -> g.none { it in ban } }
        // Custom groups are never filtered, so an exclusion cannot remove them.
        return custom + base + EXTRA.filter { g -> g.none { it in ban } }
    }

    private fun isIp(h: String) = h.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))

    /**
     * True if [pageUrl] and [saved] are the same site (via [WebMatch]) OR, for an https page, their
     * registrable domains are both in one of the [groups]. The group check never applies to IPs,
     * dotless or private hosts.
     */
    fun matches(pageUrl: String, saved: String, privateHosts: Set<String> = emptySet(),
                groups: List<Set<String>> = DEFAULT): Boolean {
        // An exact-site match wins first and applies to http pages too; group sharing below is
        // https-only.
        if (WebMatch.matches(pageUrl, saved, privateHosts)) return true
        // The scheme test ignores case and leading whitespace.
        if (!pageUrl.trim().startsWith("https://", true)) return false
        val p = WebMatch.hostOf(pageUrl) ?: return false
        val s = WebMatch.hostOf(saved) ?: return false
        // Dotless hosts such as "localhost" have no registrable domain to share.
        if (isIp(p) || isIp(s) || '.' !in p || '.' !in s) return false
        if (WebMatch.isPrivateHost(p) || WebMatch.isPrivateHost(s)) return false
        val rp = WebMatch.registrable(p)
        val rs = WebMatch.registrable(s)
        // Both domains must sit in the same group, so "mail.google.com" matches "youtube.com" but
        // not "icloud.com".
        return groups.any { g -> rp in g && rs in g }
    }

    /** [matches] across a login's saved URLs. */
    fun matchesAny(pageUrl: String, saved: List<String>, privateHosts: Set<String> = emptySet(),
                   groups: List<Set<String>> = DEFAULT): Boolean =
        saved.any { matches(pageUrl, it, privateHosts, groups) }
}
