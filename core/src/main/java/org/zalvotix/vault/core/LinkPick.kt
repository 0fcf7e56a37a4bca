package org.zalvotix.vault.core

object LinkPick {

    /** For each server id, the link that answers it: the single matching link whose server id
     *  equals that server's sid, otherwise the first link that matched it. */
    fun <L> owners(links: List<L>, serverId: (L) -> String,
                   matches: (L) -> List<ConnServer>): Map<String, L> {
        // associateBy keeps the last server seen for each id, so the sid comes from the last
        // matching link.
        val byServer = links.flatMap(matches).associateBy { it.id }
        // Links A and B both match id x whose sid is "s"; if only serverId(B) is "s", B wins,
        // otherwise A does. Ids no link matches are absent.
        return links.flatMap { l -> matches(l).map { it.id to l } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (id, claimants) ->
                val sid = byServer[id]?.sid
                (sid?.let { s -> claimants.singleOrNull { serverId(it) == s } }
                    ?: claimants.first())
            }
    }
}
