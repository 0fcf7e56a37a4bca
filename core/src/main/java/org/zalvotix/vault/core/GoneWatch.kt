package org.zalvotix.vault.core

/**
 * Tells which placed entries the app has stopped listing. An entry counts as gone only after it
 * was missing from [PASSES] lists in a row, and a list without any server ids proves nothing.
 */
class GoneWatch {
    private val missing = HashMap<String, Int>()

    /** [candidates] are the placed entry ids, [listed] those the app lists now, [withIds] its rows with a server id. */
    @Synchronized
    fun pass(candidates: List<String>, listed: Set<String>, withIds: Int): List<String> {
        if (withIds == 0) return emptyList()
        missing.keys.retainAll(candidates.toSet() - listed)
        val gone = ArrayList<String>()
        for (id in candidates) {
            if (id in listed) continue
            val n = (missing[id] ?: 0) + 1
            missing[id] = n
            if (n >= PASSES) { gone += id; missing.remove(id) }
        }
        return gone
    }

    companion object { const val PASSES = 2 }
}
