package org.zalvotix.vault.ui

import org.zalvotix.admin.web.WebMatch

/**
 * Ranks credentials against the title of the focused window.
 *
 * Scoring is DISTINCTIVE-FIRST: a match on the credential's registrable domain label is strong,
 * a match on its name is weak and capped (names are arbitrary — a login named "user.name"
 * must not ride the generic word "user" to the top). Generic words carry no signal
 * ([NOISE]); when several candidates score the same, ranking falls back to favorite, then name.
 */
object TitleMatch {

    // Words so common in titles/domains they carry no information ("the", "app", "com"...).
    private val NOISE = setOf(
        "the", "and", "for", "login", "log", "sign", "signin", "in", "on", "out", "account",
        "accounts", "password", "passwords", "user", "users", "my", "your", "page", "home",
        "welcome", "to", "of", "app", "web", "online", "portal", "www", "com", "org", "net",
        "co", "uk", "io", "de", "fr", "es", "it", "nl", "me", "id", "sso", "auth", "secure",
        "m", "mobile", "new", "tab", "untitled", "https", "http", "vault", "main", "dashboard"
    )

    /** Strong (registrable label) and weak (subdomain) words learned from a credential's sites. */
    private fun siteWords(sites: List<String>): Pair<List<String>, List<String>> {
        // Linked sets drop a label repeated across several sites but keep the order it was first
        // seen in.
        val strong = linkedSetOf<String>()
        val weak = linkedSetOf<String>()
        for (site in sites) {
            val host = WebMatch.hostOf(site)?.removePrefix("www.") ?: continue
            // Any host made only of digits and dots is skipped, not just a well-formed IPv4
            // address.
            if (host.all { it.isDigit() || it == '.' }) continue            // bare IP: no signal
            val reg = WebMatch.registrable(host)
            val label = reg.substringBefore('.')
            if (label.length >= 2 && label !in NOISE) strong += label
            // When the host is its own registrable part, this leaves an empty string, which the
            // length filter below drops.
            val leading = host.removeSuffix(reg).trimEnd('.')              // subdomain labels before the registrable part
            leading.split('.')
                .filter { it.length >= 3 && it !in NOISE }
                .forEach { weak += it }
        }
        return strong.toList() to weak.toList()                            // linkedSet => insertion order
    }

    /** Distinctive word candidates from the credential's NAME. */
    private fun nameWords(name: String): List<String> =
        WindowTitles.words(name).filter { it.length >= 2 && it !in NOISE }

    fun score(title: String, c: FillCandidate): Int {
        val page = WindowTitles.page(title)
        val words = WindowTitles.words(page).toSet()
        if (words.isEmpty()) return 0
        // Joins the title's words with no separator, so a label spread over several title words
        // can still be found.
        val compact = WindowTitles.words(page).joinToString("")            // squashed, spaceless

        val (strong, weak) = siteWords(c.sites)
        var s = 0
        for (w in strong) {
            when {
                // The whole-word hit wins, so one label scores 10, never 10 plus 6.
                w in words -> s += 10                                      // exact whole-word domain hit
                // Labels under 4 characters are too likely to turn up inside unrelated squashed
                // words.
                w.length >= 4 && compact.contains(w) -> s += 6             // domain label inside the squashed title
            }
        }
        for (w in weak) if (w in words) s += 2

        val nw = nameWords(c.name)
        val fullName = WindowTitles.words(c.name).joinToString("")
        if (fullName.length >= 3 && compact.contains(fullName)) s += 8     // whole squashed name inside the squashed title
        val hit = nw.count { it in words }
        // Example: a three-word name with every word in the title gets min(3, 2) * 3 = 6, plus 2
        // from the next line, so 8.
        s += minOf(hit, 2) * 3                                             // weak, capped
        if (nw.isNotEmpty() && hit == nw.size && nw.size > 1) s += 2       // multi-word name all present
        return s
    }

    /** Best matches first; non-matching dropped. Ties are decided by favorite, then name,
     *  then username.
     */
    fun rank(title: String, all: List<FillCandidate>): List<FillCandidate> =
        all.map { it to score(title, it) }.filter { it.second > 0 }
            .sortedWith(compareBy({ -it.second }, { !it.first.favorite }, { it.first.name.lowercase() }, { it.first.username.lowercase() }))
            .map { it.first }
}
