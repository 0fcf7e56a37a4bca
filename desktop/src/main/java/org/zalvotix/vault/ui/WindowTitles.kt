package org.zalvotix.vault.ui

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Window titles written by web browsers: the page title, a separator, then
 * the browser name, sometimes followed by a profile or a note.
 */
object WindowTitles {

    /** Whether the title ends the way a browser's window title does. */
    fun isBrowser(title: String) = SUFFIX.containsMatchIn(title) || PROFILE_THEN_EDGE.containsMatchIn(title)

    /** The title with the browser part cut off, or the whole trimmed title when there is none. */
    fun page(title: String): String {
        val t = title.trim()
        // PROFILE_THEN_EDGE is tried first so that a profile between the page and "Microsoft Edge"
        // is cut as well. SUFFIX alone would remove only " - Microsoft Edge" and leave the profile
        // in the page.
        val cut = PROFILE_THEN_EDGE.find(t)
            ?: t.indices.reversed().asSequence().mapNotNull { SUFFIX.find(t, it) }.firstOrNull()
        // The match starts at the space before the separator, so "Inbox - Mozilla Firefox" gives
        // "Inbox".
        return if (cut != null) t.substring(0, cut.range.first).trim() else t
    }

    /** The clue words of a title: lowercase, no separators. */
    fun words(text: String): List<String> =
        Regex("[\\p{L}\\p{N}]+").findAll(text.lowercase()).map { it.value }.toList()

    /** The names the browsers write themselves. */
    private val BROWSERS = listOf(
        "Mozilla Firefox", "Firefox Developer Edition", "Firefox Nightly",
        "Firefox", "Google Chrome", "Chromium", "Brave", "Vivaldi", "Opera",
        "Microsoft Edge", "Edge", "LibreWolf", "Zen Browser", "Zen",
        "Tor Browser", "Falkon", "Epiphany",
    )

    /** The characters that separate the page title from the browser part. */
    private val SEP = "[-\u2013\u2014\u00b7|]"

    /**
     * The names are escaped so that any regex characters in them match literally inside the
     * alternation.
     */
    private val NAMES = BROWSERS.joinToString("|") { Regex.escape(it) }

    /** A separator and a browser name, optionally followed by a profile, a note in brackets or "Private Browsing". */
    private val SUFFIX = Regex(
        "\\s+" + SEP + "\\s+(?:" + NAMES + ")(?:\\s+" + SEP +
            "\\s+[^-\u2013\u2014\u00b7|]{1,40}|\\s*\\([^)]*\\)|\\s+Private Browsing)?\\s*\$",
        RegexOption.IGNORE_CASE,
    )

    /** A profile name placed between the page title and "Microsoft Edge". */
    private val PROFILE_THEN_EDGE = Regex(
        "\\s+" + SEP + "\\s+[^-\u2013\u2014\u00b7|]{1,40}\\s+" + SEP + "\\s+Microsoft Edge\\s*\$",
        RegexOption.IGNORE_CASE,
    )
}
