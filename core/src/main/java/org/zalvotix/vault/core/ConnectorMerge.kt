/*
 * Combines two copies of connector data per server id: one entry is chosen for each id, filled
 * from a placed copy when it is unplaced, then dropped if removed later, and first-seen order is
 * kept.
 */
package org.zalvotix.vault.core

/**
 * Merges two copies of connector data into one. A removal keeps the newest time
 * either copy recorded for it.
 */
object ConnectorMerge {
    fun merge(a: ConnectorData, b: ConnectorData): ConnectorData {
        // Each id keeps its latest removal time, e.g. 5 in a and 9 in b gives 9.
        val gone = HashMap<String, Long>()
        (a.gone + b.gone).forEach { (k, v) ->
            gone[k] = maxOf(a.gone[k] ?: 0L, b.gone[k] ?: 0L, v)
        }

        // per id the newest entry wins; on equal time the lower sort key wins
        val by = HashMap<String, ConnServer>()
        (a.servers + b.servers).forEach { s ->
            val cur = by[s.id]
            by[s.id] = if (cur == null || s.at > cur.at ||
                (s.at == cur.at && s.sortKey() < cur.sortKey())
            ) s else cur
        }

        val allById = (a.servers + b.servers).groupBy { it.id }
        for ((id, w) in by.toMap()) {
            val others = allById[id].orEmpty().filter { it !== w }
            // Only an unplaced winner borrows name, addresses and other details from a placed
            // copy, while its secrets and timing stay.
            val full = if (w.unplaced) others.firstOrNull { !it.unplaced } else null
            val sid = w.sid ?: others.firstNotNullOfOrNull { it.sid }
            if (full != null) {
                by[id] = w.copy(
                    name = full.name, addresses = full.addresses, email = full.email,
                    copies = full.copies, linkId = full.linkId, cert = full.cert,
                    sid = sid, bare = false,
                )
            } else if (sid != w.sid) {
                by[id] = w.copy(sid = sid)
            }
        }
        // A removal wins only when strictly newer: a server at 9 against a removal at 9 is kept.
        val alive = by.values.filter { s -> gone[s.id]?.let { s.at >= it } ?: true }
        val kept = gone.filter { (k, v) -> by[k]?.let { it.at < v } ?: true }

        val order = (a.servers + b.servers).map { it.id }.distinct()
        // On equal times the recovery from a is kept.
        val rec = listOfNotNull(a.recovery, b.recovery).maxByOrNull { it.at }
        return ConnectorData(
            order.mapNotNull { id -> alive.firstOrNull { it.id == id } },
            kept,
            rec,
        )
    }
}
