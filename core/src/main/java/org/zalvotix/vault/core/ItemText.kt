package org.zalvotix.vault.core

/**
 * What an item is called - on the home screen, in search, and on a pair.
 *
 * An item is named once, for its type (Kind.title). Two items of the same title
 * come apart by the one thing that distinguishes them - a fact, a type word, a site.
 */
object ItemText {

    /** A bare hex id of eight or more characters ("fa67206d"). */
    private val idLike = Regex("^[0-9a-f]{8,}$")

    /** Drops a leading id: "fa67206d / notes" -> "notes". Else the trimmed name. */
    private fun stripId(name: String): String {
        // Only the part before the first " / " is tested, and slash > 0 keeps a name that starts
        // with " / " whole: "fa67206d / a / b" becomes "a / b".
        val slash = name.indexOf(" / ")
        if (slash > 0 && idLike.matches(name.substring(0, slash).trim())) {
            return name.substring(slash + 3).trim()
        }
        return name.trim()
    }

    /** Read as an id rather than a title? Blank, a known server id, or a bare hex id. */
    private fun isId(n: String, serverIds: Set<String>): Boolean {
        // serverIds is checked against the stripped name, with exact case.
        if (n.isBlank() || n in serverIds) return true
        if (idLike.matches(n)) return true
        return false
    }

    /** The key label of a key item, from its name or else from its key's comment. */
    fun keyLabel(i: VaultItem): KeyLabel? =
        KeyLabel.parse(stripId(i.name)) ?: OpenSshKey.comment(i.secret)?.let(KeyLabel::parse)

    /**
     * An item's row title, so wherever the item shows - home, search, the list -
     * it reads the same. Ids known from the server (serverIds) never show as titles.
     */
    fun title(i: VaultItem, serverIds: Set<String> = emptySet()): String {
        // Non-server items are named by the user; a blank name falls back to the type.
        if (!i.kind.isServerItem) return i.name.trim().ifBlank { i.kind.title }
        // Untidied rows other than records are named by SystemNames from their
        // reference (or their name, when there is no reference).
        if (!i.tidied && i.kind != Kind.RECORD) {
            // When naming returns null, the row falls through to its own name below.
            SystemNames.naming(i.kind, i.ref.ifEmpty { stripId(i.name) }, i.account)?.let { return it.name }
        }
        // Everything else reads its own name, unless that name is an id or a
        // key label, which fall through to the type word.
        val n = stripId(i.name)
        if (isId(n, serverIds) || KeyLabel.parse(n) != null) return i.kind.title
        return n
    }

    /**
     * Subtitles that tell same-titled rows apart, keyed by item id: each gets its
     * fact, or else its type word. Where that subtitle is itself repeated, the
     * host of the item's first site is appended.
     */
    fun apart(list: List<VaultItem>, serverIds: Set<String> = emptySet()): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // Titles match regardless of case and outer spaces. Rows whose title is unique get no
        // entry in the map.
        list.groupBy { title(it, serverIds).trim().lowercase() }.values.forEach { group ->
            if (group.size < 2) return@forEach
            val subs = group.map { SystemNames.fact(it) ?: SystemNames.typeWord(it) }
            group.forEachIndexed { n, item ->
                // The site is shown as its host, never the raw url.
                val site = item.sites.firstOrNull()?.let(::host)
                out[item.id] = when {
                    // The host is added only when this subtitle repeats within the group and
                    // differs from the subtitle. Otherwise it would add nothing or merely echo it.
                    subs.count { it.equals(subs[n], ignoreCase = true) } > 1 &&
                        site != null && !site.equals(subs[n], ignoreCase = true) ->
                        "${subs[n]} · $site"
                    else -> subs[n]
                }
            }
        }
        return out
    }

    /** A site's host - "https://www.site.example/x" -> "site.example". */
    fun host(url: String): String {
        val h = url.substringAfter("://").substringBefore('/').removePrefix("www.")
        return h.ifBlank { url }
    }

    /** How many items there are of each type, leaving out types with none. */
    fun counts(items: List<VaultItem>): List<Pair<ItemType, Int>> =
        ItemType.entries.map { t -> t to items.count { it.kind.type == t } }.filter { it.second > 0 }

    /** The one-line count for a pile of items. */
    fun countLine(items: List<VaultItem>): String =
        counts(items).joinToString(" · ") { (t, n) -> t.count(n) }.ifEmpty { "No items" }
}
