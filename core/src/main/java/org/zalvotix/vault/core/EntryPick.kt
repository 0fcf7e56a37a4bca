package org.zalvotix.vault.core

/** Which of several Keyring entries for one server is the one to keep. */
object EntryPick {
    /**
     * The entry whose vault holds the most items, by [items] (null: its vault could not be read).
     * Null when [current] holds as many as any, or nothing could be counted.
     */
    fun choose(current: String, items: Map<String, Int?>): String? {
        val known = items.filterValues { it != null }
        val most = known.values.maxOfOrNull { it!! } ?: return null
        if (most == 0 || (items[current] ?: -1) >= most) return null
        return known.entries.first { it.value == most }.key
    }
}
