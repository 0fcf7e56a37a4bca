package org.zalvotix.vault.core

/**
 * Host↔sid pinning for the picker: learns which stored server a connector
 * [sid] belongs to and writes it into the [Keyring], so later uses don't have
 * to probe again.
 *
 * It never probes anything itself; the caller supplies the probe as `opens`
 * and persists the keyring afterwards.
 */
object SidTeacher {

    /**
     * Candidates are servers that are (a) unpinned (no sid yet), (b)
     * password-bearing, and (c) resolve as [ConnServer.unplaced]. They are
     * collected first, then probed in order with [opens].
     *
     * For the first candidate that [opens] accepts and that is still in the
     * keyring, [sid] is written via [Keyring.put]; persist afterwards if this
     * returns non-null. Returns the id that was pinned, or null.
     */
    fun teach(
        k: Keyring,
        sid: String,
        opens: (ConnServer) -> Boolean,
    ): String? {
        // Candidates are collected before any probe runs, so `opens` sees a fixed list and is
        // called once per candidate at most.
        val candidates = k.servers.filter {
            it.sid == null && it.password != null && k.resolve(it).unplaced
        }
        for (e in candidates) {
            if (opens(e)) {
                // The server is looked up again after the probe; one removed from the keyring
                // meanwhile is skipped and the next candidate is tried.
                val server = k.server(e.id) ?: continue
                k.put(server.copy(sid = sid))
                // Stops at the first pin, so one sid is never written to two servers.
                return e.id
            }
        }
        return null
    }
}
